/*
 * Lets a supplier-side user enroll one supplier in an audited bid (quo_bidbill) and records the
 * enrollment on the bid's supplier entry. The bid id and name come from the form's "bidBillId" and
 * "bidName" custom parameters. getQuoBidBill reloads the bid on each call and returns null unless
 * it exists and is audited, which every caller reports as not eligible. The bid's biztype sets the
 * supplier scope: "1" allows any supplier from the user's business-partner list, and "2" allows
 * only the bid's entry suppliers that are also on that list. That scope seeds the supplier field
 * and limits the selector, and the "confirm" operation runs enroll, which fills or adds the
 * supplier's row, raises the enrollment count, saves the bid and closes the form.
 */
package kd.scm.quo.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 报名
 *
 */
public class QuoBidEnrollPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Supplier entry of the bid; its rows are keyed by entrysupplier and also carry the enrollment
     * fields.
     */
    private static final String SUPQUOENTRY = "supquoentry";


    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        bindData();
    }

    private void bindData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();

        IDataModel model = this.getModel();
        // Bill name and enrolling user are filled before the bid is checked, so they show even
        // when the bid is not eligible.
        model.setValue("billname", param.get("bidName"));
        model.setValue("enrollor", RequestContext.get().getUserId());

        DynamicObject bidBill = this.getQuoBidBill();
        if (bidBill == null) {
            this.getView().showMessage(ResManager.loadKDString("竞价单不符合报名条件，请确认。", "QuoBidEnrollPlugin_0", "scm-quo-formplugin", new Object[0]));
            return;
        }

        String bizType = bidBill.getString("biztype");
        //业务类型（1：全开放；2：有限制）
        if (bizType.equals("1")) {
            List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            if (supplierList != null && supplierList.size() > 0) {
                model.setValue("supplier", supplierList.get(0));
            }
        } else if (bizType.equals("2")) {
            List<Long> supplierList = this.getSupplierScope(bidBill);
            if (supplierList.size() > 0) {
                model.setValue("supplier", supplierList.get(0));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplierEdit = (BasedataEdit) this.getView().getControl("supplier");
        if (supplierEdit != null) {
            supplierEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject bidBill = this.getQuoBidBill();
        if (bidBill == null) {
            this.getView().showMessage(ResManager.loadKDString("竞价单不符合报名条件，请确认。", "QuoBidEnrollPlugin_0", "scm-quo-formplugin", new Object[0]));
            return;
        }

        String bizType = bidBill.getString("biztype");
        // Uses the same biztype rules as bindData; an empty scope adds no filter.
        if (bizType.equals("1")) {
            List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            if (supplierList != null && !supplierList.isEmpty()) {

                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", supplierList));
            }
        } else if (bizType.equals("2")) {
            List<Long> supplierList = this.getSupplierScope(bidBill);
            if (!supplierList.isEmpty()) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", supplierList));
            }
        }
    }

    /**
     * 获取单据-供应商范围（供只有被邀请的供应商才能报名、报价操作）
     *
     * @param bidBill 竞价单
     * @return 供应商ID
     */
    private List<Long> getSupplierScope(DynamicObject bidBill) {
        // Keeps each entry supplier whose id is in the user's partner supplier list, in entry
        // order; for example entries 10, 20 and partner ids 20, 30 give 20. The id is parsed from
        // its text into a long and autoboxed to Long for contains, so it matches the list's Long
        // elements.
        DynamicObjectCollection supEntrys = bidBill.getDynamicObjectCollection(SUPQUOENTRY);
        List<Long> supplierListForFilter = new ArrayList<>();
        List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        for (DynamicObject supEntry : supEntrys) {
            DynamicObject supplier = supEntry.getDynamicObject("entrysupplier");
            long supplierPk = Long.parseLong(supplier.getPkValue().toString());
            if (supplierList.contains(supplierPk)) {
                supplierListForFilter.add(supplierPk);
            }
        }
        return supplierListForFilter;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        // Only "confirm" is handled; other operations pass through untouched.
        switch (operateKey) {
            case "confirm":
                enroll();
                break;
            default:
                break;
        }
    }


    private void enroll() {
        IFormView view = this.getView();
        DynamicObject bidBill = this.getQuoBidBill();
        if (bidBill == null) {
            view.showMessage(ResManager.loadKDString("竞价单不符合报名条件，请确认。", "QuoBidEnrollPlugin_0", "scm-quo-formplugin", new Object[0]));
            return;
        }

        DynamicObjectCollection supEntrys = bidBill.getDynamicObjectCollection(SUPQUOENTRY);
        IDataModel model = this.getModel();
        Object supplier = model.getValue("supplier");
        if (supplier == null) {
            view.showMessage(ResManager.loadKDString("企业名称不能为空。", "QuoBidEnrollPlugin_1", "scm-quo-formplugin", new Object[0]));
            return;
        }

        Object supplierPk = ((DynamicObject) supplier).getPkValue();
        // A supplier with no row gets a new one; an existing row is reused unless supenroll is
        // already set, which marks the supplier as enrolled and blocks a second enrollment.
        DynamicObject supEntry = this.getQuoSupEntry(supEntrys, supplierPk);
        if (supEntry == null) {
            // The new row is built from the entry's own type, so it carries the same fields as the
            // loaded rows.
            supEntry = ORMUtil.newDynamicObject(supEntrys.getDynamicObjectType());
            this.setSupplierEntryData(bidBill, supEntry, supplierPk);
            supEntrys.add(supEntry);
        } else {
            DynamicObject supEnroll = supEntry.getDynamicObject("supenroll");
            if (supEnroll != null) {
                view.showMessage(ResManager.loadKDString("当前企业已经报名，无需再次报名。", "QuoBidEnrollPlugin_2", "scm-quo-formplugin", new Object[0]));
                return;
            }

            this.setSupplierEntryData(bidBill, supEntry, supplierPk);
        }

        // Sets the rows' seq values after a row may have been appended.
        DynamicObjectUtil.setBillEntrySeq(bidBill, QuoBidEnrollPlugin.SUPQUOENTRY);

        // A null enrollnum counts as 0, so the first enrollment stores 1; the new-row and
        // reused-row paths each add one.
        int enrollnum = 0;
        if (bidBill.get("enrollnum") != null) {
            enrollnum = bidBill.getInt("enrollnum");
        }
        bidBill.set("enrollnum", enrollnum + 1);
        // Saves the whole bid just loaded, so rows others saved since the form opened are kept.
        SaveServiceHelper.save(bidBill.getDynamicObjectType(), new Object[] {bidBill});
        view.showMessage(ResManager.loadKDString("报名成功。", "QuoBidEnrollPlugin_3", "scm-quo-formplugin", new Object[0]));
        view.close();
    }

    /**
     * Fills a row's enrollment fields; checktype "3" sets the status to BEENEXAMINED at once, any
     * other value to BEEXAMINING.
     */
    private void setSupplierEntryData(DynamicObject bidBill, DynamicObject entry, Object supplierPk) {
        entry.set("entrysupplier", supplierPk);
        String checkType = bidBill.getString("checktype");
        if (checkType.equals("3")) {
            entry.set("supentrystatus", SupBidStatusEnum.BEENEXAMINED);
        } else {
            entry.set("supentrystatus", SupBidStatusEnum.BEEXAMINING);
        }
        IDataModel model = this.getModel();
        entry.set("supnote", String.valueOf(model.getValue("note")));
        entry.set("supenroll", Long.valueOf(RequestContext.get().getUserId()));
        entry.set("supenrolldate", TimeServiceHelper.now());
    }

    /**
     * Ids are compared as strings, so a Long key still matches a supplierPk of another numeric
     * type; the first matching row wins, and null means the supplier has no row yet.
     */
    private DynamicObject getQuoSupEntry(DynamicObjectCollection supEntrys, Object supplierPk) {
        for (DynamicObject supEntry : supEntrys) {
            DynamicObject supplier = supEntry.getDynamicObject("entrysupplier");
            if (supplier.getPkValue().toString().equals(String.valueOf(supplierPk))) {
                return supEntry;
            }
        }
        return null;
    }

    /**
     * Returns null when no "bidBillId" is given or when no bid meets both conditions below.
     */
    private DynamicObject getQuoBidBill() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object bidBillIdObj = param.get("bidBillId");
        if (bidBillIdObj == null) {
            return null;
        }

        // Each condition maps a field name to an operator and value: id equals the parsed id and
        // billstatus equals the audited status value, so a bid in any other status is treated like
        // a missing one.
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("=", Long.parseLong(bidBillIdObj.toString()));
        params.put("id", idMap);

        Map<String, Object> statusMap = new HashMap<>(1);
        statusMap.put("=", BillStatusEnum.AUDIT.getVal());
        params.put("billstatus", statusMap);

        // Loads the header fields plus the supplier entry fields that enroll and getSupplierScope
        // read.
        String selectFields = DynamicObjectUtil.getSelectfields("quo_bidbill", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_bidbill", SUPQUOENTRY, false);

        DynamicObject[] objs = ORMUtil.load("quo_bidbill", selectFields, params);
        return objs.length == 0 ? null : objs[0];
    }
}
