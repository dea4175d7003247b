/*
 * Decides whether the current user's supplier has enrolled in a bid bill and whether it may enter
 * the bid hall. Both public methods rest on getUserSupEntry, which matches the bill's supplier
 * rows against the suppliers linked to the current user. verifyJoinBidHall runs its checks in a
 * fixed order, so only the earliest failure is reported, and passes that message to
 * QuoCommonUtil.checkResult.
 */
package kd.scm.quo.common;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 竞价单报名与进入竞价大厅校验
 */
public class QuoBidBillUtil {

    /**
     * 当前用户的供应商是否已报名
     */
    public static boolean checkUserIsEnroll(DynamicObject bidBill) {
        // A supplier listed on the bill without an enrolment value on its row is not found, so
        // this gives false.
        return getUserSupEntry(bidBill) != null;
    }

    /**
     * 进入竞价大厅的校验，顺序与选择竞价项目一致：报名、组织权限、资审、保证金、项目状态
     */
    public static Map<String, Object> verifyJoinBidHall(DynamicObject bidBill) {
        DynamicObject supEntry = getUserSupEntry(bidBill);
        String bidStatus = bidBill.getString("bidstatus");
        String message = null;
        // The else-if chain stops at the first failing check. For example, an enrolled supplier
        // without org permission gets the permission message even if its deposit is also unpaid.
        if (supEntry == null) {
            message = ResManager.loadKDString("您尚未报名参与该项目的竞价，请到“竞价查询”中进行报名。", "QuoBidBillUtil_0",
                    "scm-quo-formplugin");
        } else if (!hasOrgPerm(bidBill)) {
            message = ResManager.loadKDString("无“请选择竞价项目”的“查询”权限，请联系管理员。", "QuoBidBillUtil_1",
                    "scm-quo-formplugin");
        } else if (!"3".equals(bidBill.getString("checktype"))
                && SupBidStatusEnum.HAVEREFUSED.getVal().equals(supEntry.getString("supentrystatus"))) {
            message = ResManager.loadKDString("资审未通过无法进入竞价大厅。", "QuoBidBillUtil_2", "scm-quo-formplugin");
        } else if (!isDepositPaid(bidBill, supEntry)) {
            message = ResManager.loadKDString("很遗憾，未缴纳保证金无法进入竞价大厅。", "QuoBidBillUtil_3", "scm-quo-formplugin");
        } else if (BidStatusEnum.ENROLMENT.getVal().equals(bidStatus) || BidStatusEnum.BEENEXAMINED.getVal().equals(bidStatus)
                || BidStatusEnum.DEADLINE.getVal().equals(bidStatus)) {
            message = ResManager.loadKDString("项目状态为报名中，报名截止或已资审的无法进入竞价大厅。", "QuoBidBillUtil_4",
                    "scm-quo-formplugin");
        }
        // The message stays null only when every check passes, which gives succed "true".
        return QuoCommonUtil.checkResult(message);
    }

    /**
     * 当前用户供应商已报名的报价明细行
     */
    static DynamicObject getUserSupEntry(DynamicObject bidBill) {
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // The first matching row in entry order is returned, so later rows of other suppliers of
        // the same user are never looked at.
        for (DynamicObject entry : bidBill.getDynamicObjectCollection("supquoentry")) {
            DynamicObject supplier = entry.getDynamicObject("entrysupplier");
            if (supplier != null && entry.getDynamicObject("supenroll") != null
                    && suppliers.contains(QuoCommonUtil.getId(supplier))) {
                return entry;
            }
        }
        return null;
    }

    private static boolean hasOrgPerm(DynamicObject bidBill) {
        DynamicObject org = bidBill.getDynamicObject("org");
        // These are the orgs where the current user holds the given permission item on
        // quo_itemselect; a bill without an org is refused.
        List<Long> orgIds = PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(), null,
                "quo_itemselect", "47150e89000000ac");
        return org != null && orgIds.contains(QuoCommonUtil.getId(org));
    }

    private static boolean isDepositPaid(DynamicObject bidBill, DynamicObject supEntry) {
        // A zero deposit needs no payment; otherwise the supplier row must carry a pay date.
        // compareTo ignores scale, so a deposit of 0.00 counts as zero.
        return bidBill.getBigDecimal("cashdeposit").compareTo(BigDecimal.ZERO) == 0 || supEntry.get("suppaydate") != null;
    }
}
