/*
 * List plugin for inquiries on the quoting side. It adds filters from QuoInquiryServiceImp, opens
 * bills in view status, and follows up the quote, unquote and quick-quote operations once they
 * succeed. Declining to quote takes two steps: unquote verifies and asks for confirmation, then
 * confirmCallBack calls confirmUnquote only on a Yes. Quick quote is cancelled beforehand when no
 * bill comes back from the selection, and afterwards opens the first quotation id passed back in
 * the targetBillIds option.
 */
package kd.scm.quo.formplugin.list;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.quo.common.QuoInquiryUtil;
import kd.scm.quo.service.IQuoInquiryService;
import kd.scm.quo.service.QuoInquiryServiceImp;

public class QuoInquiryList extends QuoCoreListPlugin {

    private static Log log = LogFactory.getLog(QuoInquiryList.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // The service filters are appended after those set by the base plugin.
        List<QFilter> qFilters = new QuoInquiryServiceImp().getFilters();
        filters.addAll(qFilters);
        e.setOrderBy("id desc");
    }

    //询价单查看
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Every bill opened from this list opens in view status.
        e.getParameter().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case "quikquote":
                DynamicObject dynamicObject = validateSelected();
                if (null == dynamicObject) {
                    // Cancelling here keeps quick quote from running when validateSelected finds
                    // no selected bill.
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "quote":
                    quoteTool();
                    break;
                case "unquote" :
                    unquote();
                    break;
                case "quikquote":
                    AbstractOperate source = (AbstractOperate) afterDoOperationEventArgs.getSource();
                    OperateOption option = source.getOption();
                    // targetBillIds is read from the operation option as JSON and parsed into a
                    // Set. The first element is opened as a quotation in edit mode; an empty set
                    // opens nothing, and a parse error is only logged.
                    if (option.containsVariable("targetBillIds")) {
                        String targetBillIds = option.getVariableValue("targetBillIds");
                        try {
                            Set set = JacksonJsonUtil.fromJSON(targetBillIds, Set.class);
                            if (set != null && set.size() > 0) {
                                Object[] objects = set.toArray();
                                getView().showForm(BillFormUtil.assembleShowBillFormParam("quo_quote",ShowType.MainNewTabPage, OperationStatus.EDIT, (Long) objects[0],null, null));
                            }
                        } catch (IOException e) {
                            log.error("unable to translate targetBillIds from json", e.getMessage());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 不报价
     */
    private void unquote() {
        IFormView view = getView();
        List<String> entryKeyList = new ArrayList<>();
        entryKeyList.add("entryentity");
        DynamicObject inquiryBill = BillFormUtil.getSelectData(view, "quo_inquiry", entryKeyList);
        if (inquiryBill == null) {
            return;
        }
        IQuoInquiryService service = new QuoInquiryServiceImp();
        Map<String, Object> checkMap = service.verifyUnQuote(inquiryBill.getPkValue());
        // "succed" is compared as a string; a value other than "false" or "true" neither warns nor
        // asks.
        if ("false".equals(checkMap.get("succed"))) {
            view.showErrorNotification(checkMap.get("message").toString());
            return;
        }
        /*
        不报价需要确认框
         */
        if ("true".equals(checkMap.get("succed"))) {
            // The user's answer comes back in confirmCallBack under the id "confirmUnquote".
            view.showConfirm(
                    ResManager.loadKDString("此操作代表不参与项目，如已有报价将作废，请谨慎处理。","QuoInquiryList_0","scm-quo-formplugin",new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmUnquote"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("confirmUnquote".equals(callBackId)
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            confirmUnquote();
            // The view is redrawn after declining so the changed inquiry shows at once.
            getView().updateView();
        }
    }

    private void confirmUnquote() {
        IFormView view = getView();
        List<String> entryKeyList = new ArrayList<>();
        entryKeyList.add("entryentity");
        entryKeyList.add("materialentry");
        // The selected bill is loaded again, this time with both entryentity and materialentry,
        // because the confirm callback carries no bill; with no selection nothing happens and no
        // message is shown.
        DynamicObject inquiryBill = BillFormUtil.getSelectData(view, "sou_inquiry", entryKeyList);
        if (inquiryBill != null) {
            QuoInquiryUtil.confirmUnquote(inquiryBill);
            view.showSuccessNotification(ResManager.loadKDString("不报价成功。","QuoInquiryList_1","scm-quo-formplugin",new Object[0]));
        }
    }

    /**
     * 手动新增报价单
     */
    private void quoteTool(){
        IFormView view = getView();
        DynamicObject inquiryBill = this.validateSelected();
        if (inquiryBill == null) {
            return;
        }
        Map<String, Object> checkMap = QuoInquiryUtil.verifyQuote(inquiryBill);
        if ("false".equals(checkMap.get("succed"))) {
            view.showTipNotification(checkMap.get("message").toString());
            return;
        }
        if ("true".equals(checkMap.get("succed"))) {
            // The quote tool is opened by the inquiry's bill number, passed as inquiryBillNo, not
            // by its id.
            openDealPage("quo_quotetool", inquiryBill.getString("billno"));
        }
    }

    /**
     * Shared by the quikquote pre-check and quoteTool; it loads the selected quo_inquiry with its
     * entryentity rows.
     */
    protected DynamicObject validateSelected() {
        IFormView view = getView();
        List<String> entryKeyList = new ArrayList<>();
        entryKeyList.add("entryentity");
        return BillFormUtil.getSelectData(view, "quo_inquiry", entryKeyList);
    }

    private void openDealPage(String pageKey, Object billNo){
        Map<String, Object> paramMap = new HashMap(1);
        paramMap.put("inquiryBillNo", billNo);
        getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, null, ShowType.MainNewTabPage));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Rows of this list come from QuoInquiryListDataProvider.
        args.setListDataProvider(new QuoInquiryListDataProvider());
    }
}
