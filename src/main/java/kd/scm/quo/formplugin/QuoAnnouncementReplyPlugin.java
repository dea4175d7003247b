/*
 * Lets a supplier-side user post one reply to a notice (quo_notice) and writes that reply straight
 * into the notice's reply entry. The notice id comes from the form's "billId" custom parameter,
 * and getNoticeBill reloads the notice on each call, so defaulting, the supplier selector and the
 * save each work on a fresh copy. The candidate suppliers are the notice's listed suppliers that
 * have not yet replied and that the current user may act for. That scope both seeds the supplier
 * field and limits the supplier selector. On the "affirm" operation the form's values are checked
 * and appended as a new reply row, then the notice is saved and the form closes.
 */
package kd.scm.quo.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;

public class QuoAnnouncementReplyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * The reply keys name fields both on this form's model and on the notice's reply rows, which
     * lets setReplyInfo copy values key for key; SYSTEMTYPE is the resource project passed to
     * every loadKDString call.
     */
    private static final String REPLYENTRY = "replyentity";
    private static final String ENTRYENTITY = "entryentity";
    private static final String REPLYTIME = "replytime";
    private static final String REPLYNAME = "replyname";
    private static final String REPLYTEXT = "replytext";
    private static final String SYSTEMTYPE = "scm-quo-formplugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject bill = getNoticeBill();
        // Without a notice the supplier, reply time and reply name are all left unset.
        if (bill == null) {
            return;
        }

        IDataModel model = this.getModel();
        List<Long> supplierList = this.getSupplierScope(bill);
        if (!supplierList.isEmpty()) {
            // Only the first eligible supplier, in the notice's entry order, is preselected; the
            // user can still pick another through the filtered selector.
            model.setValue("supplier", supplierList.get(0));
        }

        Date now = TimeServiceHelper.now();
        model.setValue(REPLYTIME, now);
        model.setValue(REPLYNAME, RequestContext.get().getUserId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplier = (BasedataEdit) this.getView().getControl("supplier");
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        DynamicObject bill = getNoticeBill();
        if (bill == null) {
            return;
        }
        // Narrows the selector to the same scope used for the default; when the scope is empty no
        // filter is added, so the selector is not narrowed at all.
        List<Long> supplierList = this.getSupplierScope(bill);
        if (!supplierList.isEmpty()) {
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", supplierList));
        }
    }

    /**
     * 获取单据-供应商范围
     *
     * @param noticeBill 公告
     * @return 供应商ID
     */
    private List<Long> getSupplierScope(DynamicObject noticeBill) {
        // The list starts with every supplier on the notice's supplier entry, loses those that
        // already replied, and finally keeps only ids returned by
        // BizPartnerUtil.getSupplierByUserOfBizPartner; for example entries 1, 2, 3, a reply from
        // 2 and returned ids 1, 3, 5 give 1 and 3, in entry order.
        DynamicObjectCollection supEntrys = noticeBill.getDynamicObjectCollection(ENTRYENTITY);
        List<Long> supplierListForFilter = new ArrayList<>(supEntrys.size());
        for (DynamicObject supEntry : supEntrys) {
            DynamicObject supplier = supEntry.getDynamicObject("supplier");
            Long pkValue = (Long) supplier.getPkValue();
            supplierListForFilter.add(pkValue);
        }

        DynamicObjectCollection replyEntrys = noticeBill.getDynamicObjectCollection(REPLYENTRY);
        //过滤掉回复的供应商
        for (DynamicObject replyEntry : replyEntrys) {
            DynamicObject supplier = replyEntry.getDynamicObject("supplier1");
            if (supplier != null) {
                Long pkValue = (Long) supplier.getPkValue();
                // Because pkValue is typed Long, List.remove(Object) is chosen rather than
                // remove(int), so this deletes the first element equal to the id, not the element
                // at that index; an id listed twice on the supplier entry loses one copy per
                // reply.
                supplierListForFilter.remove(pkValue);
            }
        }
        //过滤供应商数据权限
        List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        supplierListForFilter.removeIf(supplier -> !supplierList.contains(supplier));
        return supplierListForFilter;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();

        if ("affirm".equals(operateKey)) {
            //判断附件是否上传结束
            IPageCache cache = this.getView().getService(IPageCache.class);
            // A non-blank page-cache value under "UploadingAtt" plus this page's id is taken to
            // mean uploads are still running; the reply is then not saved, because setReplyInfo
            // takes the attachment field as it stands.
            String uploadingAttJson = cache.get("UploadingAtt" + this.getView().getPageId());
            if (StringUtils.isNotBlank(uploadingAttJson)) {
                getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "QuoAnnouncementReplyPlugin_4", SYSTEMTYPE, new Object[0]));
                return;
            }
            IFormView view = this.getView();
            DynamicObject bill = this.getNoticeBill();
            IDataModel model = this.getModel();
            Object supplier = model.getValue("supplier");
            if (supplier == null) {
                view.showMessage(ResManager.loadKDString("企业名称不能为空。", "QuoAnnouncementReplyPlugin_1", SYSTEMTYPE, new Object[0]));
                return;
            }
            if ("".equals(model.getValue(REPLYTEXT).toString().trim())) {
                view.showMessage(ResManager.loadKDString("答复说明不能为空。", "QuoAnnouncementReplyPlugin_2", SYSTEMTYPE, new Object[0]));
                return;
            }

            // If no notice matches the billId, nothing is saved.
            if (bill == null) {
                view.showErrorNotification(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。", "QuoAnnouncementReplyPlugin_5", SYSTEMTYPE, new Object[0]));
                return;
            }
            // The reply is added to the notice loaded just above and the whole notice is saved, so
            // replies stored by others since this form opened stay alongside the new row.
            this.setReplyInfo(bill, supplier, model);
            SaveServiceHelper.save(bill.getDynamicObjectType(), new Object[] {bill});
            view.showMessage(ResManager.loadKDString("答复成功。", "QuoAnnouncementReplyPlugin_3", SYSTEMTYPE, new Object[0]));
            view.close();
        }
    }

    /**
     * 设置回复信息（回复列表中添加一条数据，用表单中的供应商、回复内容、回复人员、回复时间）
     *
     * @param bill     公告
     * @param supplier 供应商
     * @param model    数据模型
     */
    private void setReplyInfo(DynamicObject bill, Object supplier, IDataModel model) {
        DynamicObjectCollection replyEntrys = bill.getDynamicObjectCollection(REPLYENTRY);
        DynamicObject dynamicObject = replyEntrys.addNew();
        dynamicObject.set("supplier1", supplier);
        dynamicObject.set(REPLYNAME, model.getValue(REPLYNAME));
        dynamicObject.set(REPLYTEXT, model.getValue(REPLYTEXT));
        dynamicObject.set(REPLYTIME, model.getValue(REPLYTIME));
        // addNew has already appended the row, so size() is its 1-based position; with two earlier
        // replies the new row gets seq 3.
        dynamicObject.set("seq", replyEntrys.size());

        // Attachments come from this form, which is why beforeDoOperation waits until uploads
        // finish.
        DynamicObjectCollection attachment = (DynamicObjectCollection) this.getModel().getValue("attachment");
        dynamicObject.set("attachment", attachment);
    }

    /**
     * Returns null when the form was opened without a "billId" parameter; otherwise it loads the
     * notice with its header fields plus the fields of the reply entry and the supplier entry,
     * which getSupplierScope and setReplyInfo read. Callers treat a null result as a missing
     * notice.
     */
    private DynamicObject getNoticeBill() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object billId = param.get("billId");
        if (billId == null) {
            return null;
        }
        QFilter qFilter = new QFilter("id", "=", billId);
        String selectFields = DynamicObjectUtil.getSelectfields("quo_notice", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_notice", REPLYENTRY, false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_notice", ENTRYENTITY, false);
        return BusinessDataServiceHelper.loadSingle("quo_notice", selectFields, new QFilter[] {qFilter});
    }

}
