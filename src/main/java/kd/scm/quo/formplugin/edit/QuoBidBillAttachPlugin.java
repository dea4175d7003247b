/*
 * Drives the supplier's attachment dialog for a bid bill (quo_bidbill). On creation it loads the
 * bill named by the bidBillId parameter and copies the supplier rows belonging to the current
 * user's suppliers into entryentity, locking any row that already has files. Editing a row's
 * attachments rebuilds its filename text. On submit the dialog's attachments and remarks are
 * written back to the matching bill rows. On btcancel they are cleared and the attachment records
 * are removed. Both actions are allowed only while the bill is bidding or evaluating, and they
 * save the bill, tell the parent view which action ran, and close the dialog.
 */
package kd.scm.quo.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.BizPartnerUtil;

/**
 * <h3>供应商参与-竞价单</h3>
 */
public class QuoBidBillAttachPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The changed property is the same for every entry in the change set, so the name is read
        // once.
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {

            // The file names are joined with a trailing ";", e.g. "a.pdf;b.doc;". When attachments
            // are cleared, filename and filename_tag are reset.
            if ("attachment".equals(name)) {
                // The row index points the filename updates at the entry row whose attachments
                // changed.
                int rowIndex = changeData.getRowIndex();
                Object newValue = changeData.getNewValue();
                // The attachment field's new value is treated as a collection, and an empty one
                // means every file was removed.
                DynamicObjectCollection attachments = (DynamicObjectCollection) newValue;
                if (attachments.isEmpty()) {
                    getModel().setValue("filename", null, rowIndex);
                    getModel().setValue("filename_tag", null, rowIndex);
                } else {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (DynamicObject attachItem : attachments) {
                        String fileName = attachItem.getString("fbasedataid.name");
                        stringBuilder.append(fileName).append(";");
                    }
                    getModel().setValue("filename", stringBuilder.toString(), rowIndex);
                    getModel().setValue("filename_tag", stringBuilder.toString(), rowIndex);
                }
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The bill id comes from the opening form's custom parameter; only the listed fields are
        // loaded.
        Object billId = this.getView().getFormShowParameter().getCustomParam("bidBillId");
        List<Long> supplierIds = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // Existing entry rows are cleared first so the copied rows start at index 0.
        getModel().deleteEntryData("entryentity");
        DynamicObject info = BusinessDataServiceHelper.loadSingle(billId, "quo_bidbill",
                "id,supquoentry.entrysupplier,supquoentry.supremark,supquoentry.attachment");
        if (info != null) {
            DynamicObjectCollection entryentity = getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            DynamicObjectCollection supquoentry = info.getDynamicObjectCollection("supquoentry");
            // i counts only the copied rows, so it equals each new row's index in entryentity,
            // which setEnable needs.
            int i = 0;
            for (DynamicObject dynamicObject : supquoentry) {
                // Only bill rows whose supplier is among the current user's business-partner
                // suppliers are copied.
                if (supplierIds.contains(dynamicObject.getLong("entrysupplier_id"))) {
                    DynamicObject newEntry = entryentity.addNew();
                    newEntry.set("supplier", dynamicObject.get("entrysupplier"));
                    newEntry.set("attachment", dynamicObject.get("attachment"));
                    newEntry.set("remark", dynamicObject.get("supremark"));
                    DynamicObjectCollection attachments = dynamicObject.getDynamicObjectCollection("attachment");
                    // A row that already has files gets its attachment and remark locked. Each
                    // copied row also sets the enabled state of btnok, so the last copied row
                    // wins: with rows [with files, without files] btnok ends enabled, and with the
                    // reverse order it ends disabled.
                    if (!attachments.isEmpty()) {
                        this.getView().setEnable(Boolean.FALSE, i, new String[] { "attachment" });
                        this.getView().setEnable(Boolean.FALSE, i, new String[] { "remark" });
                        this.getView().setEnable(Boolean.FALSE, new String[] { "btnok" });
                        StringBuilder stringBuilder = new StringBuilder();
                        for (DynamicObject attachItem : attachments) {
                            String fileName = attachItem.getString("fbasedataid.name");
                            stringBuilder.append(fileName).append(";");
                        }
                        newEntry.set("filename", stringBuilder.toString());
                        newEntry.set("filename_tag", stringBuilder.toString());
                    } else {
                        this.getView().setEnable(Boolean.TRUE, new String[] { "btnok" });
                    }
                    i++;
                }
            }
            // The rows were added directly on the data entity, so the view is refreshed to show
            // them.
            this.getView().updateView();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        AbstractOperate source = (AbstractOperate) e.getSource();
        String operateKey = source.getOperateKey();
        // 撤回或提交
        if ("btcancel".equals(operateKey) || "submit".equals(operateKey)) {
            Object billId = this.getView().getFormShowParameter().getCustomParam("bidBillId");
            // The bill is reloaded at the time of the action so the current bid status and
            // supplier rows are used.
            DynamicObject info = BusinessDataServiceHelper.loadSingle(billId, "quo_bidbill",
                    "id,bidstatus,supquoentry.entrysupplier,supquoentry.supremark,supquoentry.attachment");
            if (info != null) {
                String bidstatus = info.getString("bidstatus");
                // Outside bidding or evaluating, the operation is cancelled and the method returns
                // before close, leaving the dialog open with a tip.
                if (BidStatusEnum.BIDDING.getVal().equals(bidstatus)
                        || BidStatusEnum.EVALUATING.getVal().equals(bidstatus)) {
                    // Dialog rows are keyed by supplier id; if a supplier appears twice, only its
                    // first row is used.
                    Map<Long, DynamicObject> map = new HashMap<>();
                    DynamicObjectCollection entryentity = getModel().getDataEntity(true)
                            .getDynamicObjectCollection("entryentity");
                    for (DynamicObject dynamicObject : entryentity) {
                        DynamicObject entry = map.get(dynamicObject.getLong("supplier_id"));
                        if (entry == null) {
                            map.put(dynamicObject.getLong("supplier_id"), dynamicObject);
                        }
                    }
                    DynamicObjectCollection supquoentry = info.getDynamicObjectCollection("supquoentry");
                    boolean needSave = false;
                    if (supquoentry != null && !supquoentry.isEmpty()) {
                        List<Object> attachIds = new ArrayList<>();
                        for (DynamicObject entry : supquoentry) {
                            DynamicObject dynamicObject = map.get(entry.getLong("entrysupplier_id"));
                            if (dynamicObject != null) {
                                // On submit the bill row takes the dialog's attachments and
                                // remark. A save is triggered only when at least one matched row
                                // has files, so remark-only changes are not saved.
                                if ("submit".equals(operateKey)) {
                                    DynamicObjectCollection attachment = dynamicObject
                                            .getDynamicObjectCollection("attachment");
                                    entry.set("attachment", attachment);
                                    entry.set("supremark", dynamicObject.get("remark"));
                                    if (!attachment.isEmpty()) {
                                        needSave = true;
                                    }
                                    // The parent receives the action name as its return data for
                                    // each matched row.
                                    this.getView().getParentView().setReturnData("submit");
                                } else if ("btcancel".equals(operateKey)) {
                                    // On btcancel the existing attachment keys are collected for
                                    // removal, the row's remark and attachments are cleared, and a
                                    // save is always requested.
                                    DynamicObjectCollection attachment = entry
                                            .getDynamicObjectCollection("attachment");
                                    for (DynamicObject attachItem : attachment) {
                                        attachIds.add(attachItem.getPkValue());
                                    }
                                    entry.set("supremark", "");
                                    entry.set("attachment", null);
                                    needSave = true;
                                    this.getView().getParentView().setReturnData("btcancel");
                                }
                            }
                        }
                        // 移除附件依赖
                        if (attachIds.size() > 0) {
                            AttachmentFieldServiceHelper.removeAttachmentsByAttPkIds("quo_bidbill",
                                    "t_pur_bidbillsupplier_att", attachIds.toArray());
                        } else if ("btcancel".equals(operateKey)) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("提交附件成功后才允许撤回。", "QuoBidBillAttachPlugin_1", "scm-quo-formplugin"));
                            return;
                        }
                    }
                    // The bill is saved only when a change was flagged. A submit with no files
                    // shows an error and returns, so the dialog stays open for an upload.
                    if (needSave) {
                        SaveServiceHelper.save(new DynamicObject[] { info });
                    } else if ("submit".equals(operateKey)) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("请上传附件后再提交。", "QuoBidBillAttachPlugin_2", "scm-quo-formplugin"));
                        return;
                    }
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("竞价发布单不是竞价中或评标中无法进行附件提交或撤销操作。", "QuoBidBillAttachPlugin_0", "scm-quo-formplugin"));
                    e.setCancel(true);
                    return;
                }
            }
        }
        // Every path that does not return early closes the dialog, including operations other than
        // submit and btcancel, and a bill that failed to load.
        this.getView().close();
    }

}
