package kd.scm.quo.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.SupBidStatusEnum;

/**
 * 列表行上显示当前用户供应商的状态
 */
public class QuoCommonUtil {

    private static final String SUPPLIER_STATUS = "supplierstatus";

    /**
     * 询价单列表行：待报价、已报价、不报价、已截止
     */
    public static void setInquiryStatus(DynamicObjectCollection rows) {
        Map<Long, DynamicObject> bills = loadBills(rows, "quo_inquiry", QuoInquiryUtil.INQUIRY_FIELDS);
        for (DynamicObject row : rows) {
            DynamicObject bill = bills.get(getId(row));
            if (bill == null) {
                continue;
            }
            String status = QuoInquiryUtil.getSupplierStatus(bill);
            String text;
            if ("A".equals(status)) {
                text = ResManager.loadKDString("待报价", "QuoCommonUtil_0", "scm-quo-formplugin");
            } else if ("B".equals(status)) {
                text = ResManager.loadKDString("已报价", "QuoCommonUtil_1", "scm-quo-formplugin");
            } else if ("C".equals(status)) {
                text = ResManager.loadKDString("不报价", "QuoCommonUtil_2", "scm-quo-formplugin");
            } else {
                text = ResManager.loadKDString("已截止", "QuoCommonUtil_3", "scm-quo-formplugin");
            }
            row.set(SUPPLIER_STATUS, text);
        }
    }

    /**
     * 竞价单列表行：未报名、待资审、资审未通过、已报名
     */
    public static void setBidbillStatus(DynamicObjectCollection rows) {
        Map<Long, DynamicObject> bills = loadBills(rows, "quo_bidbill",
                "id,supquoentry.entrysupplier,supquoentry.supenroll,supquoentry.supentrystatus");
        for (DynamicObject row : rows) {
            DynamicObject bill = bills.get(getId(row));
            if (bill == null) {
                continue;
            }
            DynamicObject supEntry = QuoBidBillUtil.getUserSupEntry(bill);
            String supStatus = supEntry == null ? null : supEntry.getString("supentrystatus");
            String text;
            if (supEntry == null) {
                text = ResManager.loadKDString("未报名", "QuoCommonUtil_4", "scm-quo-formplugin");
            } else if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supStatus)) {
                text = ResManager.loadKDString("待资审", "QuoCommonUtil_5", "scm-quo-formplugin");
            } else if (SupBidStatusEnum.HAVEREFUSED.getVal().equals(supStatus)) {
                text = ResManager.loadKDString("资审未通过", "QuoCommonUtil_6", "scm-quo-formplugin");
            } else {
                text = ResManager.loadKDString("已报名", "QuoCommonUtil_7", "scm-quo-formplugin");
            }
            row.set(SUPPLIER_STATUS, text);
        }
    }

    /**
     * 按列表行的主键加载单据；行上没有 supplierstatus 时不处理
     */
    private static Map<Long, DynamicObject> loadBills(DynamicObjectCollection rows, String entityKey, String fields) {
        Map<Long, DynamicObject> bills = new HashMap<>();
        if (rows.isEmpty() || !rows.get(0).getDataEntityType().getProperties().containsKey(SUPPLIER_STATUS)) {
            return bills;
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            ids.add(getId(row));
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityKey, fields,
                new QFilter[] { new QFilter("id", "in", ids) })) {
            bills.put(getId(bill), bill);
        }
        return bills;
    }

    private static Long getId(DynamicObject obj) {
        return Long.valueOf(String.valueOf(obj.getPkValue()));
    }
}
