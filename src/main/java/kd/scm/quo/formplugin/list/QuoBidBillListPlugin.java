/*
 * List plugin for bid bills as seen by a supplier user. It narrows the list to audited bills
 * visible to the user's partner suppliers and installs QuoBidListDataProvider for the rows. After
 * a successful enroll or bidhall operation, it loads the single selected bill through
 * getSelectData and opens the enrollment dialog or a bid-hall tab. Each time data is bound, bills
 * still in enrollment whose enroll date has passed are set to deadline status and saved.
 */
package kd.scm.quo.formplugin.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.quo.common.QuoBidBillUtil;

public class QuoBidBillListPlugin extends QuoCoreListPlugin {
    /**
     * supquoentry
     */
    private static final String SUPQUOENTRY = "supquoentry";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // Maps each supplier id of the user's partners to an enable status; only entries whose
        // value is 1 are collected as enabled.
        Map<Long, Integer> supplierMap = BizPartnerUtil.getSupplierWithEnableStatusByUserOfBizPartner();
        List<Long> enableSupplier = new ArrayList<>(supplierMap.size());
        for(Map.Entry<Long, Integer> entry : supplierMap.entrySet()) {
        	if(entry.getValue() == 1) {
        		enableSupplier.add(entry.getKey());
        	}
        }
        filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        // With no enabled supplier, only bills that have a supplier entry for one of the user's
        // suppliers are listed. Otherwise biztype "1" bills are listed for everyone, and other
        // biztypes still need such an entry. For example, with the map {10:0, 11:1} the user sees
        // every biztype "1" bill, plus other bills quoting supplier 10 or 11.
        if(enableSupplier.isEmpty()) {
        	filters.add(new QFilter("supquoentry.entrysupplier", "in", new HashSet<>(supplierMap.keySet())));
        } else {
        	filters.add(new QFilter("biztype", "=", "1").or(new QFilter("biztype", "!=", "1").and(new QFilter("supquoentry.entrysupplier", "in", new HashSet<>(supplierMap.keySet())))));
        }
        // Sorts by id, largest first.
        e.setOrderBy("id desc");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Rows of this list then pass through QuoBidListDataProvider, which fills status and
        // material name text.
        args.setListDataProvider(new QuoBidListDataProvider());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Follow-up pages open only after a successful operation; a missing or failed result does
        // nothing.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "enroll":
                    enrollConfirm();
                    break;
                case "bidhall":
                    joinBidHall();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 点击报名按钮时，点击进入报名确认页面窗口
     */
    private void enrollConfirm() {
        IFormView view = getView();
        DynamicObject bidBillObj = getSelectData();
        if (bidBillObj == null) {
            return;
        }
        // Status "G" stops enrollment before the date check, and the list is refreshed so it shows
        // the current status.
        if ("G".equals(bidBillObj.getString("bidstatus"))) {
            view.showErrorNotification(ResManager.loadKDString("项目已终止，不允许报名。", "QuoBidBillListPlugin_3", "scm-quo-formplugin", new Object[0]));
            view.invokeOperation("refresh");
            return;
        }
        Object enrollDate = bidBillObj.get("enrolldate");
        Date date = TimeServiceHelper.now();
        // The deadline applies only when enrolldate holds a Date; an empty enrolldate skips this
        // check.
        if (enrollDate instanceof Date && ((Date) enrollDate).before(date)) {
            view.showErrorNotification(ResManager.loadKDString("报名时间已过", "QuoBidBillListPlugin_0", "scm-quo-formplugin", new Object[0]));
            return;
        }
        if (QuoBidBillUtil.checkUserIsEnroll(bidBillObj)) {
            view.showMessage(ResManager.loadKDString("您已报名，无需再次报名。", "QuoBidBillListPlugin_1", "scm-quo-formplugin", new Object[0]));
            return;
        }

        // The enrollment dialog receives the bill id and name; its close is routed to
        // closedCallBack through the callback id "bidEnrollClose".
        Map<String, Object> enrollParamMap = new HashMap(4);
        enrollParamMap.put("bidBillId", bidBillObj.getPkValue());
        enrollParamMap.put("bidName", bidBillObj.getString("name"));
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("quo_bidenroll", enrollParamMap, new CloseCallBack(this.getPluginName(), "bidEnrollClose"), ShowType.Modal));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The list refreshes after any dialog handled here closes, because the callback id is not
        // checked.
        getView().invokeOperation("refresh");
    }

    /**
     * 点击[进入拍价大厅]菜单触发
     */
    private void joinBidHall() {
        IFormView view = getView();
        DynamicObject bidBillObj = getSelectData();
        if (bidBillObj == null) {
            return;
        }
        Map<String, Object> checkMap = QuoBidBillUtil.verifyJoinBidHall(bidBillObj);
        // The verifier's "succed" value is compared as a string, so a value that is neither
        // "false" nor "true" opens nothing and shows nothing.
        if ("false".equals(checkMap.get("succed"))) {
            view.showMessage(checkMap.get("message").toString());
            return;
        }
        if ("true".equals(checkMap.get("succed"))) {
            String quotemode = bidBillObj.getString("quotemode");
            // Quote mode "2" opens the by-entry bid hall; any other value, including empty, opens
            // the standard hall.
            if ("2".equals(quotemode)) {
                openDealPage("quo_bidhallbyentry", bidBillObj.getPkValue());
            } else {
                openDealPage("quo_bidhall", bidBillObj.getPkValue());
            }
        }
    }

    /**
     * 在tab页打开指定单据窗口
     *
     * @param pageKey 单据标识
     * @param pkValue  单据id
     */
    private void openDealPage(String pageKey, Object pkValue) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("bidBillId", pkValue);
        // The page opens with no close callback, so closing the tab does not refresh this list.
        getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, null, ShowType.MainNewTabPage));
    }

    /**
     * 获取选中项目信息，若选中多张则提示，并且不查询
     */
    private DynamicObject getSelectData() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        // Only exactly one selected row loads the bill, with its header fields plus supquoentry
        // fields. Zero or several rows show the message and return null, so callers simply stop.
        if (objects != null && objects.length == 1) {
            String selectFields = DynamicObjectUtil.getSelectfields("quo_bidbill", false);
            selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_bidbill", SUPQUOENTRY, false);
            // The key is parsed through its string form into a long id.
            long id = Long.parseLong(objects[0].toString());
            QFilter filter = new QFilter("id", "=", id);
            DynamicObject[] dynObjs = BusinessDataServiceHelper.load("quo_bidbill", selectFields, new QFilter[]{filter});
            // A bill removed since the list was shown loads as an empty array and gives null.
            return dynObjs.length == 0 ? null : dynObjs[0];
        }
        getView().showMessage(ResManager.loadKDString("有且只能选择一行分录操作。", "QuoBidBillListPlugin_2", "scm-quo-formplugin", new Object[0]));
        return null;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // This runs on every bind: bills in enrollment status with enrolldate at or before now are
        // moved to deadline and saved together.
        QFilter bidStatus = new QFilter("bidstatus", "=", BidStatusEnum.ENROLMENT.getVal());
        QFilter enrollDateFilter = new QFilter("enrolldate", "<=", TimeServiceHelper.now());
        DynamicObject[] bidBills = BusinessDataServiceHelper.load("sou_bidbill", "bidstatus", new QFilter[]{bidStatus, enrollDateFilter});
        for (DynamicObject bidBill : bidBills) {
            bidBill.set("bidstatus", BidStatusEnum.DEADLINE.getVal());
        }
        SaveServiceHelper.save(bidBills);
    }
}
