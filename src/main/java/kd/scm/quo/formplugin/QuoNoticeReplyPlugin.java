/*
 * Limits a quotation bidding notice to what the current supplier user should see and lets that
 * supplier reply. For notices with supscope 2 opened outside the tnd app, afterBindData marks the
 * user's supplier rows with replystatus 3 and saves the bill. It then rebuilds the supplier and
 * reply entries so only rows of the user's suppliers remain, and hides the reply button once every
 * listed supplier has replied. The reply operation checks that the stored billstatus is C, then
 * opens quo_notice_reply as a modal form; its close callback reloads the bill and repeats the
 * filtering. The supplier id list is fetched from the business partner lookup each time it is
 * needed.
 */
package kd.scm.quo.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 竞价公告单（询价）插件
 */
public class QuoNoticeReplyPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(QuoNoticeReplyPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = getModel();
        String supscope = (String) model.getValue("supscope");
        // Any other supplier scope, or the tnd app, gets no reply controls and none of the status
        // or entry changes below.
        if (!"2".equals(supscope) || "tnd".equals(getView().getFormShowParameter().getAppId())) {
            getView().setVisible(false, new String[] {"replybutton"});
            getView().setVisible(false, new String[] {"reply_info"});
            return;
        }
        // Order matters: the status is saved from the full entries before setSupplierInfo and
        // setReplyInfo drop the other suppliers' rows from the model.
        updateReplyStatus();
        setSupplierInfo();
        setReplyInfo();
        judgeReply();
    }

    /**
     * 判断是否供应商全部回复完
     */
    private void judgeReply() {

        DynamicObjectCollection replyEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("replyentity");
        DynamicObjectCollection supplierEntrys =
            this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        boolean allReplied = true;
        // When called from afterBindData, both collections have already been filtered down to the
        // current user's suppliers.
        if (replyEntrys.size() != 0) {
            Set<Long> supplierIdSet = new HashSet<>();
            for (DynamicObject replyEntry : replyEntrys) {
                // Every reply row must carry supplier1, because its key is read without a null
                // check.
                DynamicObject supplier = replyEntry.getDynamicObject("supplier1");
                Long supplierId = (Long) supplier.getPkValue();
                supplierIdSet.add(supplierId);
            }
            // Replies are counted per distinct supplier, so two replies from one supplier count
            // once; for example, 2 distinct repliers against 3 supplier rows keep the button
            // visible.
            if (supplierIdSet.size() < supplierEntrys.size()) {
                allReplied = false;
            }
        } else {
            // With no reply rows at all, the button stays visible.
            allReplied = false;
        }
        if (allReplied) {
            getView().setVisible(false, new String[] {"replybutton"});
        }
    }

    /**
     * 当前供应商用户在公告分录中所在的行，回复状态改为3并保存
     */
    private void updateReplyStatus() {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        List<Long> supIdList = getSupplierIds();

        // With no supplier ids the reply controls are hidden; no row then matches below, but the
        // bill is still saved.
        if (supIdList.isEmpty()) {
            getView().setVisible(false, new String[] {"replybutton"});
            getView().setVisible(false, new String[] {"reply_info"});

        }

        // Drops ids of suppliers that are not in the stored notice entries, so only suppliers
        // listed on the notice are marked.
        retainNoticeSupplierIds(supIdList);
        for (DynamicObject dynamicObject : entryentity) {
            DynamicObject supplier = dynamicObject.getDynamicObject("supplier");
            if (supIdList.contains(supplier.getLong("id"))) {
                dynamicObject.set("replystatus", "3");
            }
        }
        // The save writes the whole loaded bill, including the new status values.
        SaveServiceHelper.save(new DynamicObject[] {dataEntity});
    }

    /**
     * 获取当前供应商Id
     *
     * @return List<Long> 供应商Id
     */
    private List<Long> getSupplierIds() {
        List<Long> supIdList = new ArrayList<>();
        try {
            // A lookup failure is logged and yields an empty list, which callers treat as having
            // no current supplier.
            supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        } catch (Exception e) {
            logger.error("notice reply error info : " + e.getMessage());
        }
        return supIdList;
    }

    /**
     * 清除不在公告分录中的供应商Id
     *
     * @param supIdList 供应商Id
     */
    private void retainNoticeSupplierIds(List<Long> supIdList) {
        DynamicObject dataEntity = getModel().getDataEntity();
        QFilter qFilter = new QFilter("id", "=", dataEntity.getLong("id"));
        // Entries are read from the database rather than from the model, so the check uses the
        // saved supplier rows.
        DynamicObject dynamicObject =
            BusinessDataServiceHelper.loadSingle("quo_notice", "entryentity,entryentity.supplier", new QFilter[] {qFilter});
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");

        List<Long> idList = new ArrayList<>(entryentity.size());
        for (DynamicObject supEntry : entryentity) {
            DynamicObject supplier = supEntry.getDynamicObject("supplier");
            idList.add(supplier.getLong("id"));
        }

        // The caller's list is changed in place; for example, ids 5 and 7 checked against entries
        // holding 7 and 9 leave just 7.
        supIdList.removeIf(id -> {
            return !idList.contains(id);
        });

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();

        if ("reply".equals(operateKey)) {

            // The status is read from the database rather than from the form model, which may be
            // out of date.
            String currentStatus = queryStatus();

            if (!"C".equalsIgnoreCase(currentStatus)) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("当前公告目前不是可答复状态。", "QuoNoticeReplyPlugin_0",
                        "scm-quo-formplugin", new Object[0]));
                return;
            }

            Map<String, Object> paramMap = new HashMap<>(1);
            // 单据ID
            paramMap.put("billId", getModel().getDataEntity().getPkValue());

            this.getView()
                .showForm(BillFormUtil.assembleShowDynamicFormParam("quo_notice_reply", paramMap,
                    new CloseCallBack(this, "noticeReply"), ShowType.Modal));
            return;
        }
    }

    /**
     * 查询当前公告状态
     *
     * @return 公告状态
     */
    private String queryStatus() {
        DynamicObject dataEntity = getModel().getDataEntity();
        Long billid = dataEntity.getLong("id");
        QFilter qFilter = new QFilter("id", "=", billid);
        DynamicObject quoNotice =
            BusinessDataServiceHelper.loadSingle("quo_notice", "billstatus", new QFilter[] {qFilter});
        // A missing bill yields null, which the reply check treats as not C.
        return quoNotice == null ? null : quoNotice.getString("billstatus");

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IFormView view = getView();
        BillModel model = (BillModel) getModel();
        // Reloading replaces the filtered rows with the saved bill, including any reply just
        // added, before the entries are filtered again.
        model.load(model.getPKValue());
        String actionId = closedCallBackEvent.getActionId();
        // Only the reply form's callback filters the entries again, while judgeReply runs after
        // every callback.
        if ("noticeReply".equals(actionId)) {
            setSupplierInfo();
            setReplyInfo();
            view.updateView("replyentity");
        }
        judgeReply();
    }

    /**
     * 设置供应商信息
     */
    private void setSupplierInfo() {
        setEntryBySupplier("entryentity", "supplier");
    }

    /**
     * 设置回复信息
     */
    private void setReplyInfo() {
        setEntryBySupplier("replyentity", "supplier1");
    }

    /**
     * 按当前供应商重新设置分录，只保留当前供应商的行
     *
     * @param entryName 分录名称
     * @param supplierName 供应商字段名
     */
    private void setEntryBySupplier(String entryName, String supplierName) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryName);
        TableValueSetter ts = new TableValueSetter();
        List<Long> supIdList = getSupplierIds();
        int i = 0;
        if (!rows.isEmpty()) {
            // Only properties listed by the entry's item type are copied, matched by lower-cased
            // name.
            List<String> propertiesEntity = DynamicObjectUtil.getEntryentityProperties(
                ((EntryProp) model.getDataEntityType().findProperty(entryName)).getDynamicCollectionItemPropertyType());
            DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();
            for (DynamicObject row : rows) {
                DynamicObject supplier = row.getDynamicObject(supplierName);
                // Rows with no supplier, or with a supplier not among the user's ids, are left
                // out, so an empty id list leaves the entry empty.
                if (supplier == null || supIdList.isEmpty() || !supIdList.contains(supplier.getPkValue())) {
                    continue;
                }
                for (IDataEntityProperty property : properties) {
                    String proName = property.getName().toLowerCase();
                    Object value = property.getValue(row);
                    if (propertiesEntity.contains(proName)) {
                        ts.set(proName, value, i);
                    }
                }
                // 序号从1开始
                ts.set("seq", i + 1, i);
                ts.set(supplierName, supplier.getPkValue(), i);
                i++;
            }
        }
        // Old rows are deleted before the kept ones are recreated, and the model is then marked
        // unchanged so this view-only filtering is not treated as an edit or saved.
        model.deleteEntryData(entryName);
        model.batchCreateNewEntryRow(entryName, ts);
        model.setDataChanged(false);
    }

}
