/*
 * Drives a bid bill form. After a successful "bidhall" or "enroll" operation it reloads the record
 * from storage and then opens the bid hall or the enrollment dialog. Enrollment is checked first
 * against status, deadline and prior enrollment. When the form binds data or a child window
 * closes, the supplier-quote and quote entries are rebuilt so that only rows whose supplier
 * belongs to the logged-in user remain, renumbered from 1. For confirmed bills, winner supplier
 * and amount are blanked on other suppliers' rows unless open3/open4 allow them to be shown.
 */
package kd.scm.quo.formplugin.edit;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.quo.common.QuoBidBillUtil;

public class QuoBidBillEditPlugin extends QuoCoreEditPlugin {

    private static final String SUPQUOENTRY = "supquoentry";
    private static final String QUOENTRY = "quoentry";

    /**
     * Empty override, so the parent's material-entry row selection and recalculation do not run on
     * this form.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    @Override
    protected String getStatusTabVal() {
        // The parent appends "tab" to this value to pick the status tab, so a bidstatus of X
        // selects tab "xtab"; a null status gives "" and so "tab".
        DynamicObject bidBill = this.getModel().getDataEntity();
        String bidStatus = bidBill.getString("bidstatus");
        return bidStatus == null ? "" : bidStatus.toLowerCase();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Dispatches only when a result exists and reports success; an absent or failed result
        // leaves the form untouched.
        if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "bidhall":
                    joinBidHall();
                    break;
                case "enroll":
                    enrollConfirm();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reloads the bill by primary key so later checks see stored values rather than unsaved edits;
     * only the bidstatus control is redrawn here.
     */
    private void refreshModelAndView() {
        BillModel model = (BillModel) this.getModel();
        IFormView view = this.getView();
        model.load(model.getPKValue());
        view.updateView("bidstatus");
    }

    /**
     * 进入投标大厅权限验证
     */
    private void joinBidHall() {
        refreshModelAndView();
        IFormView view = this.getView();
        DynamicObject bidBillObj = this.getModel().getDataEntity(true);
        // The util answers with a map whose "succed" entry is compared as a string; any value
        // other than "true" or "false" shows nothing and opens nothing.
        Map<String, Object> checkMap = QuoBidBillUtil.verifyJoinBidHall(bidBillObj);
        if ("false".equals(checkMap.get("succed"))) {
            view.showMessage(checkMap.get("message").toString());
            return;
        }
        if ("true".equals(checkMap.get("succed"))) {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("bidBillId", this.getModel().getDataEntity().getPkValue());

            // 根据报价方式确定打开的投标大厅界面
            if ("1".equals(bidBillObj.getString("quotemode"))) {
                view.showForm(BillFormUtil.assembleShowDynamicFormParam("quo_bidhall",
                    paramMap, new CloseCallBack(this.getPluginName(), "bidHallClose"), ShowType.MainNewTabPage));
            } else {
                view.showForm(BillFormUtil.assembleShowDynamicFormParam("quo_bidhallbyentry",
                    paramMap, new CloseCallBack(this.getPluginName(), "bidHallClose"), ShowType.MainNewTabPage));
            }
        }
    }

    private void enrollConfirm() {
        // Checks run in order: stored status, enrollment deadline, then prior enrollment. The
        // first failure stops with a message, and the modal enrollment form opens only when all
        // three pass.
        refreshModelAndView();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object enrollDate = model.getValue("enrolldate");
        Date date = TimeServiceHelper.now();
        // 重新校验状态
        QFilter[] qFilters = { new QFilter("id", "=", model.getValue("id")) };
        DynamicObject statusRow = QueryServiceHelper.queryOne("quo_bidbill", "bidstatus", qFilters);

        if ("G".equals(statusRow.getString("bidstatus"))) {
            view.showErrorNotification(ResManager.loadKDString("项目已终止，不允许报名。", "QuoBidBillEditPlugin_2", "scm-quo-formplugin",
                    new Object[] {}));
            view.invokeOperation("refresh");
            return;
        } else if (enrollDate instanceof Date && ((Date) enrollDate).before(date)) {
            view.showErrorNotification(
                    ResManager.loadKDString("报名时间已过", "QuoBidBillEditPlugin_0", "scm-quo-formplugin", new Object[] {}));
            return;
        } else if (QuoBidBillUtil.checkUserIsEnroll(this.getModel().getDataEntity())) {
            view.showMessage(ResManager.loadKDString("您已报名，无需再次报名。", "QuoBidBillEditPlugin_1", "scm-quo-formplugin",
                    new Object[] {}));
            return;
        }

        DynamicObject bidBill = this.getModel().getDataEntity();
        Map<String, Object> enrollParamMap = new HashMap<>(4);
        enrollParamMap.put("bidBillId", bidBill.getPkValue());
        enrollParamMap.put("bidName", bidBill.getString("name"));
        // Closing this modal also reaches closedCallBack, with key "bidEnrollClose".
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("quo_bidenroll",
                enrollParamMap, new CloseCallBack(this.getPluginName(), "bidEnrollClose"), ShowType.Modal));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Runs for every closed child form whatever its callback key. The reload brings back all
        // entry rows, so both entries are filtered again to the current user's suppliers after the
        // grids are refreshed.
        super.closedCallBack(closedCallBackEvent);
        IFormView view = this.getView();
        BillModel model = (BillModel) this.getModel();
        model.load(model.getPKValue());
        view.updateView(QUOENTRY);
        view.updateView(SUPQUOENTRY);

        setSupplierInfo(SUPQUOENTRY, "entrysupplier");
        setSupplierInfo(QUOENTRY, "quotesupplier");
    }

    private boolean checkUserIsEnroll() {
        DynamicObject currUserQuoSupEntry = getCurrUserQuoSupEntry();
        // True exactly when getCurrUserQuoSupEntry finds a matching row.
        if (currUserQuoSupEntry == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first supplier-quote row that has both supenroll and entrysupplier set and whose
     * supplier id, parsed to long from its string form, is in the user's supplier list. Returns
     * null when no row matches or the list is null.
     */
    private DynamicObject getCurrUserQuoSupEntry() {
        IDataModel model = this.getModel();
        DynamicObjectCollection cols = model.getEntryEntity(SUPQUOENTRY);
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();//获取登录用户供应商
        for (DynamicObject col : cols) {
            DynamicObject supEnroll = col.getDynamicObject("supenroll");
            DynamicObject entrysupplier = col.getDynamicObject("entrysupplier");
            if (entrysupplier != null
                    && supEnroll != null && suppliers != null
                    && suppliers.contains(Long.parseLong(entrysupplier.getPkValue().toString()))) {
                return col;
            }
        }
        return null;
    }

    @Override
    public void afterBindData(EventObject e) {
        // The parent first activates the status tab; then both entries are filtered and the winner
        // fields masked, in that order.
        super.afterBindData(e);
        setSupplierInfo(SUPQUOENTRY, "entrysupplier");
        setSupplierInfo(QUOENTRY, "quotesupplier");
        setWinSupplierInfo();


    }

    private void setWinSupplierInfo() {
        // Acts only when bidstatus equals BidStatusEnum.CONFIRMED. On each entryentity row whose
        // winsupplier_id is not one of the user's suppliers, winsupplier is cleared when open3 is
        // false and winamount when open4 is false. The user's own winning rows keep both values.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String bidstatus = dataEntity.getString("bidstatus");
        //状态不是已定标时，直接返回。
        if (!BidStatusEnum.CONFIRMED.getVal().equals(bidstatus)) {
            return;
        }
        boolean open3 = dataEntity.getBoolean("open3");
        boolean open4 = dataEntity.getBoolean("open4");
        DynamicObjectCollection entryentity = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();

        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject info = entryentity.get(i);
            long supplierId = info.getLong("winsupplier_id");
            if (!supIdList.contains(supplierId)) {
                if (!open3) {
                    this.getModel().setValue("winsupplier", null, i);
                }
                if (!open4) {
                    this.getModel().setValue("winamount", null, i);
                }
            }
        }
    }

    /**
     * 过滤报价信息，仅显示当前登录用户对应的供应商的报价信息
     */
    private void setSupplierInfo(String supEntryKey, String supProName) {
        // Rebuilds the entry named supEntryKey from the kept rows, judging ownership by the
        // supplier field supProName.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject bidBill = model.getDataEntity(true);
        DynamicObjectCollection cols = bidBill.getDynamicObjectCollection(supEntryKey);
        if (cols.isEmpty()) {
            return;
        }
        // Complex properties are base-data references; for these the "<name>_id" value is copied,
        // so the new row receives the id rather than the object.
        DataEntityPropertyCollection entryProp = cols.getDynamicObjectType().getProperties();
        Set<String> allBaseFields = new HashSet<>(16);
        allBaseFields.addAll(
                entryProp.getComplexProperties(false).stream().map(x -> x.getName()).collect(Collectors.toList()));
        // The field keys come from the first row only, and each kept row copies just those keys
        // that the entry type declares.
        Map<String, Object> colMap = DynamicObjectUtil.plainObject2Map(cols.get(0));
        TableValueSetter ts = new TableValueSetter();
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        int i = 0;
        for (DynamicObject col : cols) {
            DynamicObject supplier = col.getDynamicObject(supProName);
            // A row is kept when its supplier's primary key object is contained in the user's
            // supplier id list.
            if (supplier != null && supIdList != null && supIdList.contains(supplier.getPkValue())) {
                for (Map.Entry<String, Object> entry : colMap.entrySet()) {
                    if (entryProp.containsKey(entry.getKey())) {
                        if (allBaseFields.contains(entry.getKey())) {
                            ts.set(entry.getKey(), col.get(entry.getKey() + "_id"), i);
                        } else {
                            ts.set(entry.getKey(), col.get(entry.getKey()), i);
                        }
                    }
                }
                // 手动设置正确的顺序
                ts.set("seq", i + 1, i);
                ts.set(supProName, supplier.getPkValue(), i);
                i++;
            }
        }
        // All rows are deleted and the kept ones recreated in one batch, so a user with no
        // matching supplier sees an empty entry; clearing the changed flag stops this rewrite from
        // marking the bill as modified.
        model.deleteEntryData(supEntryKey);
        model.batchCreateNewEntryRow(supEntryKey, ts);
        model.setDataChanged(false);

    }

}
