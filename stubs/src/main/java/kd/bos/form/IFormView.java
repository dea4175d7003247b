// Stand-in for the host platform's kd.bos.form.IFormView: an open form as its plug-ins see it.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getFormId();

    String getPageId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    <T> T getService(Class<T> type);

    <T extends Control> T getControl(String key);

    OperationResult invokeOperation(String operateKey);

    void setStatus(OperationStatus status);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    void openUrl(String url);

    /** Offers a file (e.g. an exported Excel file written to the file folder) for download. */
    void download(String path);

    void showLoading(LocaleString text);

    void hideLoading();

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showTipNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener);
}
