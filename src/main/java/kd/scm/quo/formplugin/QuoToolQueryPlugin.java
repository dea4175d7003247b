/*
 * Serves as a query dialog that gathers the entered filter values and hands them back to the form
 * that opened it. When the bar_query operation runs, confirm walks every header property and
 * copies only the recognised fields into a map. Some keys are renamed on the way, base data values
 * are reduced to their primary keys, and the dialog then closes. The purchase-org lookup is hooked
 * in registerListener, so beforeF7Select can limit it to the organisations the current user holds
 * permission for.
 */
package kd.scm.quo.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.DateUtil;

public class QuoToolQueryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap", "bar_query");
        // The purorg control must be a BasedataEdit for this cast; attaching this plugin is what
        // makes beforeF7Select fire when its lookup list opens.
        BasedataEdit purorg = (BasedataEdit) this.getView().getControl("purorg");
        purorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The query button is handled through its operation key, so confirm runs as part of the
        // bar_query operation and not from itemClick.
        if ("bar_query".equals(operateKey)) {
            this.confirm();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    private void confirm() {
        // The keys are what the parent reads: purorg is sent as "org", inquiryno as "billno", and
        // every other handled field keeps its own name.
        HashMap<String, Object> returnData = new HashMap<>();
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        // Any header property without a case below is silently skipped, so a new filter field only
        // reaches the parent once it is added to this switch.
        for (IDataEntityProperty property : properties) {
            String nameKey = property.getName();
            Object value = getModel().getValue(nameKey);
            switch (nameKey) {
                case "purorg":
                    // The parent gets the org's primary key rather than the whole object; an empty
                    // field still puts the key with a null value.
                    returnData.put("org", value == null ? null : ((DynamicObject) value).getPkValue());
                    break;
                case "inquiryno":
                    returnData.put("billno", value);
                    break;
                case "supplier":
                case "material":
                    returnData.put(nameKey, value == null ? null : ((DynamicObject) value).getPkValue());
                    break;
                case "enddate":
                    // The end date is passed through DateUtil.getFormatEndDate before it is
                    // returned, and an empty date stays null.
                    returnData.put(nameKey, value == null ? null : DateUtil.getFormatEndDate((Date) value));
                    break;
                case "inquirytitle":
                case "monthnum":
                case "goodsprice":
                    returnData.put(nameKey, value);
                    break;
                default:
                    break;
            }
        }
        // The return data is set before the view is closed, so it is already in place when the
        // dialog goes away.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The cast assumes the lookup opens as a list, since a list filter is set on it below.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if ("purorg".equals(name)) {
            // Asks the permission service which organisations the current user may use for
            // quo_quotetool.
            HasPermOrgResult permOrgsResult = PermissionServiceHelper.getAllPermOrgs(
                    Long.valueOf(RequestContext.get().getUserId()), null, "quo_quotetool", "47150e89000000ac");
            // With permission on every organisation no filter is set and the full list is shown;
            // otherwise the list is limited to the permitted org ids.
            if (!permOrgsResult.hasAllOrgPerm()) {
                List<Long> permOrgs = permOrgsResult.getHasPermOrgs();
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", permOrgs));
            }
        }
    }

}
