// Replacement for the shared SCM library's kd.scm.common.util.OpenFormUtil: opens bill and list pages.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class OpenFormUtil {

    private OpenFormUtil() {
    }

    /** Opens the list of the bill billFormId limited by the filter. */
    public static void openListPage(IFormView view, String billFormId, ShowType showType, Map<String, Object> customParams,
            QFilter filter, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(closeCallBack);
        parameter.getListFilterParameter().setFilter(filter);
        view.showForm(parameter);
    }

    /** Opens the bill formId with primary key pkId in the given status. */
    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status, ShowType showType,
            Map<String, Object> customParams, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setBillStatus(status);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
