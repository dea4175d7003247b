/*
 * Fills the supplierstatus column of list rows with text for the current user's supplier, and
 * builds the succed/message maps returned by the checks. setStatus collects the row ids, loads the
 * matching bills in one query with only the fields a status needs, then applies a per-bill
 * function. Inquiry text comes from QuoInquiryUtil.getSupplierStatus and bid bill text from
 * QuoBidBillUtil.getUserSupEntry. getId turns any primary key into a Long and is shared by the
 * other classes.
 */
package kd.scm.quo.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.SupBidStatusEnum;

/**
 * 列表行上当前用户供应商的状态、校验结果和主键
 */
public class QuoCommonUtil {

    /**
     * The list rows passed in must carry this property, because the status text is written to it.
     */
    private static final String SUPPLIER_STATUS = "supplierstatus";

    /**
     * 询价单列表行：待报价、已报价、不报价、已截止
     */
    public static void setInquiryStatus(DynamicObjectCollection rows) {
        // The load must include every field that getSupplierStatus and checkQuote read, which is
        // why the shared INQUIRY_FIELDS constant is used.
        setStatus(rows, "quo_inquiry", QuoInquiryUtil.INQUIRY_FIELDS, bill -> {
            String status = QuoInquiryUtil.getSupplierStatus(bill);
            if ("A".equals(status)) {
                return ResManager.loadKDString("待报价", "QuoCommonUtil_0", "scm-quo-formplugin");
            } else if ("B".equals(status)) {
                return ResManager.loadKDString("已报价", "QuoCommonUtil_1", "scm-quo-formplugin");
            } else if ("C".equals(status)) {
                return ResManager.loadKDString("不报价", "QuoCommonUtil_2", "scm-quo-formplugin");
            }
            // Any code other than A, B or C falls through here; getSupplierStatus returns only D
            // besides those.
            return ResManager.loadKDString("已截止", "QuoCommonUtil_3", "scm-quo-formplugin");
        });
    }

    /**
     * 竞价单列表行：未报名、待资审、资审未通过、已报名
     */
    public static void setBidbillStatus(DynamicObjectCollection rows) {
        // Only the id and the supplier-row fields that getUserSupEntry and this status read are
        // loaded.
        setStatus(rows, "quo_bidbill", "id,supquoentry.entrysupplier,supquoentry.supenroll,supquoentry.supentrystatus",
                bill -> {
                    DynamicObject supEntry = QuoBidBillUtil.getUserSupEntry(bill);
                    if (supEntry == null) {
                        return ResManager.loadKDString("未报名", "QuoCommonUtil_4", "scm-quo-formplugin");
                    }
                    String supStatus = supEntry.getString("supentrystatus");
                    if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supStatus)) {
                        return ResManager.loadKDString("待资审", "QuoCommonUtil_5", "scm-quo-formplugin");
                    } else if (SupBidStatusEnum.HAVEREFUSED.getVal().equals(supStatus)) {
                        return ResManager.loadKDString("资审未通过", "QuoCommonUtil_6", "scm-quo-formplugin");
                    }
                    // This covers an enrolled row that is neither awaiting nor refused
                    // qualification.
                    return ResManager.loadKDString("已报名", "QuoCommonUtil_7", "scm-quo-formplugin");
                });
    }

    /**
     * 校验结果：succed 为 "true" 或 "false"，message 为不通过的原因
     */
    public static Map<String, Object> checkResult(String message) {
        Map<String, Object> result = new HashMap<>(2);
        // succed is the text "true" or "false", not a Boolean, so callers must compare strings.
        result.put("succed", message == null ? "true" : "false");
        result.put("message", message == null ? "" : message);
        return result;
    }

    /**
     * 按列表行的主键加载单据，把各单据的状态文字写到行上
     */
    private static void setStatus(DynamicObjectCollection rows, String entityKey, String fields,
            Function<DynamicObject, String> statusText) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            // The set drops duplicate ids, so each bill is loaded once even if it appears on
            // several rows.
            ids.add(getId(row));
        }
        Map<Long, DynamicObject> bills = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityKey, fields,
                new QFilter[] { new QFilter("id", "in", ids) })) {
            bills.put(getId(bill), bill);
        }
        for (DynamicObject row : rows) {
            // Rows are matched back to bills by id, so the order in which the load returns bills
            // does not matter.
            row.set(SUPPLIER_STATUS, statusText.apply(bills.get(getId(row))));
        }
    }

    /**
     * 单据或基础资料的主键
     */
    public static Long getId(DynamicObject obj) {
        // Going through String lets Long, Integer or String keys all become a Long; for example,
        // an Integer key 1001 becomes "1001" and then 1001L. A non-numeric key throws
        // NumberFormatException.
        return Long.valueOf(String.valueOf(obj.getPkValue()));
    }
}
