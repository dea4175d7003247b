/*
 * Works out whether the suppliers linked to the current user may still quote on an inquiry, which
 * status the list shows, and records a decline. getSupplierRows picks the inquiry's entry rows for
 * those suppliers. checkQuote turns bill status, rows, supplier scope and deadlines into a refusal
 * message or null. verifyQuote wraps that message with QuoCommonUtil.checkResult, and
 * getSupplierStatus combines it with the row statuses into a code from A to D. confirmUnquote
 * saves the inquiry first, then voids that supplier's quotes for the same bill number.
 */
package kd.scm.quo.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 询价单报价、不报价校验
 */
public class QuoInquiryUtil {

    /**
     * 校验与供应商状态所需的询价单字段
     */
    public static final String INQUIRY_FIELDS = "id,billno,bizstatus,turns,enddate,supscope,entryentity.supplier,"
            + "entryentity.supentrystatus,entryentity.canshow,entryentity.deadline,entryentity.entryturns";

    /**
     * 当前用户能否对询价单报价，规则与报价助手的询价单查询条件一致
     */
    public static Map<String, Object> verifyQuote(DynamicObject inquiryBill) {
        // The supplier list is fetched once and shared by both the row lookup and the check.
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        return QuoCommonUtil.checkResult(checkQuote(inquiryBill, suppliers, getSupplierRows(inquiryBill, suppliers)));
    }

    /**
     * 当前用户供应商在询价单上的状态：A 待报价，B 本轮已报价且未截止，C 不报价，D 已截止
     */
    public static String getSupplierStatus(DynamicObject inquiryBill) {
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        List<DynamicObject> rows = getSupplierRows(inquiryBill, suppliers);
        boolean quoted = false;
        // A declined row ("F") returns C at once, even if another row has quoted. Otherwise any
        // row with status A or B on the bill's current turn marks the bill as quoted.
        for (DynamicObject row : rows) {
            String status = row.getString("supentrystatus");
            if ("F".equals(status)) {
                return "C";
            }
            if (("A".equals(status) || "B".equals(status))
                    && StringUtils.equals(inquiryBill.getString("turns"), row.getString("entryturns"))) {
                quoted = true;
            }
        }
        // Once declines are ruled out, any refusal gives D, so A or B is returned only while
        // quoting is still possible. For example, a row quoted this turn whose deadline has passed
        // gives D.
        if (checkQuote(inquiryBill, suppliers, rows) != null) {
            return "D";
        }
        return quoted ? "B" : "A";
    }

    /**
     * 不报价：当前供应商的报价明细记为不报价，已有报价作废
     */
    public static void confirmUnquote(DynamicObject inquiryBill) {
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        List<DynamicObject> rows = getSupplierRows(inquiryBill, suppliers);
        // 全量询价的供应商还没有报价明细时，新增一行记录不报价
        if (rows.isEmpty()) {
            // The new row gets only a supplier, the first of the user's suppliers.
            DynamicObject row = inquiryBill.getDynamicObjectCollection("entryentity").addNew();
            row.set("supplier", suppliers.get(0));
            rows.add(row);
        }
        for (DynamicObject row : rows) {
            // Every row of the user's suppliers is marked declined, not just one.
            row.set("supentrystatus", "F");
        }
        // The inquiry is saved before the quotes are loaded, so the decline is stored separately
        // from the quote update.
        SaveServiceHelper.save(new DynamicObject[] { inquiryBill });

        // Quotes are found by inquiry bill number and any of the user's suppliers, not by inquiry
        // id.
        QFilter filter = new QFilter("inquiryno", "=", inquiryBill.getString("billno"));
        filter.and("supplier", "in", suppliers);
        DynamicObject[] quotes = BusinessDataServiceHelper.load("quo_quote", "id,materialentry.entrystatus",
                new QFilter[] { filter });
        for (DynamicObject quote : quotes) {
            for (DynamicObject entry : quote.getDynamicObjectCollection("materialentry")) {
                // Every material entry of each matching quote is set to "C", whatever its earlier
                // status.
                entry.set("entrystatus", "C");
            }
        }
        SaveServiceHelper.save(quotes);
    }

    /**
     * 返回不能报价的原因，可以报价时返回 null
     */
    private static String checkQuote(DynamicObject bill, List<Long> suppliers, List<DynamicObject> rows) {
        // The bill status is checked first, so an inquiry not in quoting status gets this message
        // whatever its rows hold.
        if (!BizStatusEnum.ENROLMENT.getVal().equals(bill.getString("bizstatus"))) {
            return ResManager.loadKDString("询价单不是报价中状态，无法报价。", "QuoInquiryUtil_0", "scm-quo-formplugin");
        }
        String noRight = ResManager.loadKDString("无当前询价方的报价权限，请联系询价方维护后再报价。", "QuoInquiryUtil_1",
                "scm-quo-formplugin");
        String overdue = ResManager.loadKDString("已超过报价截止时间，无法报价。", "QuoInquiryUtil_2", "scm-quo-formplugin");
        // The current time comes from TimeServiceHelper, which the tests can set to a fixed value.
        Date now = TimeServiceHelper.now();
        // 全量询价首轮：没有报价明细或明细未报价时按单据截止时间
        boolean firstTurnOfAll = "1".equals(getSupScope(bill)) && "1".equals(bill.getString("turns"));
        // With no row for the user's suppliers, only the first turn of a scope "1" inquiry may
        // quote, measured against the bill end date. That date must be strictly after now, and a
        // missing date counts as overdue.
        if (rows.isEmpty()) {
            if (suppliers.isEmpty() || !firstTurnOfAll) {
                return noRight;
            }
            Date endDate = bill.getDate("enddate");
            return endDate != null && endDate.after(now) ? null : overdue;
        }
        String message = null;
        // Rows are checked in order: the first row with a future deadline returns null at once,
        // otherwise the last row's message is kept. For example, rows [declined, overdue] give the
        // overdue message, while [overdue, open] give null.
        for (DynamicObject row : rows) {
            String status = row.getString("supentrystatus");
            if ("F".equals(status)) {
                message = ResManager.loadKDString("您已选择不报价。", "QuoInquiryUtil_3", "scm-quo-formplugin");
            } else if (!row.getBoolean("canshow")) {
                message = noRight;
            } else {
                Date deadline = row.getDate("deadline");
                // The bill end date stands in only for a blank-status row without its own
                // deadline, in the first turn of a scope "1" inquiry.
                if (deadline == null && StringUtils.isBlank(status) && firstTurnOfAll) {
                    deadline = bill.getDate("enddate");
                }
                if (deadline != null && deadline.after(now)) {
                    return null;
                }
                message = overdue;
            }
        }
        return message;
    }

    /**
     * 询价单上属于当前用户供应商的报价明细
     */
    private static List<DynamicObject> getSupplierRows(DynamicObject bill, List<Long> suppliers) {
        List<DynamicObject> rows = new ArrayList<>();
        // Rows without a supplier are skipped.
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            DynamicObject supplier = row.getDynamicObject("supplier");
            if (supplier != null && suppliers.contains(QuoCommonUtil.getId(supplier))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 报价助手加载的询价单不带询价范围，此时从询价单查询
     */
    private static String getSupScope(DynamicObject bill) {
        // supscope is read from the object when its type has that property; otherwise it is
        // queried by primary key. A missing inquiry gives "", which never equals "1".
        if (bill.getDataEntityType().getProperties().containsKey("supscope")) {
            return bill.getString("supscope");
        }
        DynamicObject row = QueryServiceHelper.queryOne("quo_inquiry", "supscope",
                new QFilter[] { new QFilter("id", "=", bill.getPkValue()) });
        return row == null ? "" : row.getString("supscope");
    }
}
