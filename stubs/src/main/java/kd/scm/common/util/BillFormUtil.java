// Replacement for the shared SCM library's kd.scm.common.util.BillFormUtil: show parameters, list selections and tabs.
package kd.scm.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillFormUtil {

    /** Key of the bill list control on a list form. */
    private static final String BILL_LIST = "billlistap";

    private BillFormUtil() {
    }

    /** Parameter opening the dynamic form formId with these custom parameters, close callback (may be null) and show type. */
    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> customParams,
            CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }

    /** Parameter opening the bill formId with primary key pkId in the given status. */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status,
            Long pkId, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }

    /**
     * The one bill selected in the list view, loaded as entityKey with its header fields and the
     * fields of the given entries. With no row or several rows selected, a message is shown and
     * null returned.
     */
    public static DynamicObject getSelectData(IFormView listView, String entityKey, List<String> entryKeys) {
        Object[] pks = getSelectedPks(listView);
        if (pks.length != 1) {
            listView.showTipNotification(pks.length == 0
                    ? ResManager.loadKDString("请选择要执行的数据。", "BillFormUtil_0", "scm-quo-formplugin")
                    : ResManager.loadKDString("只能选择一条数据。", "BillFormUtil_1", "scm-quo-formplugin"));
            return null;
        }
        return loadBills(pks, entityKey, entryKeys)[0];
    }

    /** Every bill selected in the list view, loaded as above; empty when nothing is selected. */
    public static DynamicObject[] getMultiSelectData(IFormView listView, String entityKey, List<String> entryKeys) {
        return loadBills(getSelectedPks(listView), entityKey, entryKeys);
    }

    /** Activates the page tabPageKey of the tab tabKey; nothing when there is no such tab or page key. */
    public static void activeTab(IFormView view, String tabKey, String tabPageKey) {
        Tab tab = view.getControl(tabKey);
        if (tab != null && tabPageKey != null && !tabPageKey.isEmpty()) {
            tab.activeTab(tabPageKey);
        }
    }

    private static Object[] getSelectedPks(IFormView listView) {
        BillList list = listView.getControl(BILL_LIST);
        return list.getSelectedRows().getPrimaryKeyValues();
    }

    private static DynamicObject[] loadBills(Object[] pks, String entityKey, List<String> entryKeys) {
        String fields = DynamicObjectUtil.getSelectfields(entityKey, false);
        for (String entryKey : entryKeys) {
            fields = DynamicObjectUtil.getEntrySelectfields(fields, entityKey, entryKey, false);
        }
        return BusinessDataServiceHelper.load(entityKey, fields,
                new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))});
    }
}
