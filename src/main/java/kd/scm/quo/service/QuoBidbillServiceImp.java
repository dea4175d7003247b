/*
 * Builds the bid bill filter for the board and sorts the current user's bid bills into to-do
 * groups. Both use getSupplierFilter for visibility. getBidbillTodoInfos loads the audited,
 * visible bills with their supplier-row fields and calls QuoBidBillUtil.checkUserIsEnroll on each,
 * so enrolment is judged the same way as for the bid hall.
 */
package kd.scm.quo.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.quo.common.QuoBidBillUtil;
import kd.scm.quo.common.QuoCommonUtil;

/**
 * 竞价单服务：看板和待办
 */
public class QuoBidbillServiceImp {

    /**
     * 竞价看板：当前用户可见且在报名中或竞价中的竞价单
     */
    public QFilter getBidbillTodoFilter() {
        // Unlike getBidbillTodoInfos, no billstatus condition is added here.
        return new QFilter("bidstatus", "in", Arrays.asList(BidStatusEnum.ENROLMENT.getVal(), BidStatusEnum.BIDDING.getVal()))
                .and(getSupplierFilter());
    }

    /**
     * 待办：ids1 待报名（报名中、报名截止时间之前、未报名），ids2 竞价中（已报名），ids3 已定标（已报名）
     */
    @SuppressWarnings("rawtypes")
    public Map<String, Set> getBidbillTodoInfos() {
        Set<Long> ids1 = new HashSet<>();
        Set<Long> ids2 = new HashSet<>();
        Set<Long> ids3 = new HashSet<>();
        QFilter status = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        // The supplier-row fields are loaded because checkUserIsEnroll reads them.
        DynamicObject[] bills = BusinessDataServiceHelper.load("quo_bidbill",
                "id,bidstatus,enrolldate,supquoentry.entrysupplier,supquoentry.supenroll,supquoentry.supentrystatus",
                new QFilter[] { status, getSupplierFilter() });
        Date now = TimeServiceHelper.now();
        for (DynamicObject bill : bills) {
            Long id = QuoCommonUtil.getId(bill);
            String bidStatus = bill.getString("bidstatus");
            boolean enrolled = QuoBidBillUtil.checkUserIsEnroll(bill);
            Date enrollDate = bill.getDate("enrolldate");
            // An enrolment deadline that has already passed keeps the bill out of every group. For
            // example, enrolldate 09:00 with now 10:00 matches none of the three branches.
            if (BidStatusEnum.ENROLMENT.getVal().equals(bidStatus) && !enrolled
                    && (enrollDate == null || enrollDate.after(now))) {
                ids1.add(id);
            } else if (BidStatusEnum.BIDDING.getVal().equals(bidStatus) && enrolled) {
                ids2.add(id);
            } else if (BidStatusEnum.CONFIRMED.getVal().equals(bidStatus) && enrolled) {
                ids3.add(id);
            }
        }
        Map<String, Set> result = new HashMap<>(3);
        result.put("ids1", ids1);
        result.put("ids2", ids2);
        result.put("ids3", ids3);
        return result;
    }

    /**
     * 与竞价单列表相同：有启用的供应商时公开竞价单都可见，其余竞价单需列有其供应商
     */
    private QFilter getSupplierFilter() {
        Map<Long, Integer> supplierMap = BizPartnerUtil.getSupplierWithEnableStatusByUserOfBizPartner();
        QFilter supplierFilter = new QFilter("supquoentry.entrysupplier", "in", new HashSet<>(supplierMap.keySet()));
        // When none of the user's suppliers has value 1, only bills that list one of those
        // suppliers are visible.
        if (!supplierMap.containsValue(1)) {
            return supplierFilter;
        }
        // Bills with biztype "1" are visible to everyone; all others need one of the user's
        // suppliers on a row.
        return new QFilter("biztype", "=", "1").or(new QFilter("biztype", "!=", "1").and(supplierFilter));
    }
}
