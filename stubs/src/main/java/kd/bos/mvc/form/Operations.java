// Stand-in for the host platform's standard operations: submit, audit, unaudit, delete, refresh, push, donothing.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillPushAssistUtil;

final class Operations {

    private Operations() {
    }

    /** Does the work of op on the bill of the view, or on the selected rows of a list. */
    static void execute(FormView view, FormOperate op, JsonNode spec, OperationResult result) {
        String type = op.getType();
        switch (type) {
            case "submit":
            case "audit":
            case "unaudit":
            case "delete":
            case "push":
                break;
            case "refresh":
                if (view.getDefinition().isList()) {
                    ((BillList) view.getControl("billlistap")).refresh();
                } else {
                    view.reload();
                }
                return;
            default:
                return;
        }
        List<DynamicObject> bills = targets(view);
        if (bills.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行操作的数据。", "Operations_0", "scm-quo-formplugin"));
        }
        // The statuses a bill must be in: saved to submit, submitted to audit, audited to unaudit, not audited to delete.
        String from = "submit".equals(type) ? "A" : "audit".equals(type) ? "B" : "unaudit".equals(type) ? "C"
                : "delete".equals(type) ? "AB" : "";
        for (DynamicObject bill : bills) {
            if (!from.isEmpty() && bill.getDataEntityType().getProperty("billstatus") != null
                    && !from.contains(String.valueOf(bill.get("billstatus")))) {
                throw new KDBizException(ResManager.loadKDString("单据状态不允许执行此操作。", "Operations_1", "scm-quo-formplugin"));
            }
        }
        List<Object> newIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            switch (type) {
                case "delete":
                    DeleteServiceHelper.delete(bill.getDataEntityType(), new Object[] {bill.getPkValue()});
                    break;
                case "push":
                    newIds.add(push(bill, spec));
                    break;
                default:
                    String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "unaudit".equals(type) ? "A" : null;
                    if (status != null && bill.getDataEntityType().getProperty("billstatus") != null) {
                        bill.set("billstatus", status);
                    }
                    SaveServiceHelper.save(new DynamicObject[] {bill});
                    break;
            }
        }
        if ("push".equals(type)) {
            op.getOption().setVariableValue("targetBillIds", newIds.toString());
        }
        if (view.getDefinition().isList()) {
            ((BillList) view.getControl("billlistap")).refresh();
        }
    }

    /** The bill of a bill form, or the selected bills of a list (loaded from the store). */
    private static List<DynamicObject> targets(FormView view) {
        List<DynamicObject> bills = new ArrayList<>();
        if (view.getDefinition().isList()) {
            BillList list = view.getControl("billlistap");
            for (Object pk : list.getSelectedRows().getPrimaryKeyValues()) {
                bills.add(BusinessDataServiceHelper.loadSingle(pk, view.getDefinition().getEntity(), null));
            }
        } else {
            bills.add(view.getModel().getDataEntity());
        }
        return bills;
    }

    /**
     * Runs the conversion of the operation's "source" to its "target" entity
     * ({@link BillPushAssistUtil#pushBill}) on all the lines of bill, with no prices typed yet; the
     * conversion's message stops the operation.
     */
    private static Object push(DynamicObject bill, JsonNode spec) {
        Map<Long, Map<String, Object>> lines = new HashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
            lines.put(row.getLong("id"), new HashMap<>());
        }
        String billNo = bill.getString("billno");
        Object pushed = BillPushAssistUtil.pushBill(billNo, spec.path("source").asText(), spec.path("target").asText(),
                lines, new HashMap<>()).get(billNo);
        if (pushed instanceof String) {
            throw new KDBizException((String) pushed);
        }
        return pushed;
    }
}
