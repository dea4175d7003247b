// Stand-in for the host platform's form view: an open form with its model, plug-ins, controls and operations.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.HostSession;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private static int pageCounter;
    private final HostSession session;
    private final FormDefinition def;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final String pageId = "page" + (++pageCounter);
    private final List<Object> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private FormDataModel model;
    private OperationStatus status;
    private Object returnData;
    private boolean closed;

    public FormView(HostSession session, FormDefinition def, FormShowParameter parameter, FormView parent) {
        this.session = session;
        this.def = def;
        this.parameter = parameter;
        this.parent = parent;
        this.status = parameter.getStatus() == null ? OperationStatus.EDIT : parameter.getStatus();
    }

    /** Builds the model and plug-ins and calls them as the host does when a form opens. */
    public void open() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        model = "bill".equals(def.getType()) ? new BillModel(def.getEntity(), this) : new FormDataModel(def.getEntity(), this);
        for (String className : def.getPlugins()) {
            try {
                plugins.add(Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("Cannot create plug-in " + className + ": " + e);
            }
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : formPlugins()) {
            p.setView(this);
        }
        for (AbstractFormPlugin p : formPlugins()) {
            p.initialize();
        }
        if (def.isList()) {
            BillList list = getControl("billlistap");
            list.setBillFormId(def.getEntity());
            if (parameter instanceof ListShowParameter) {
                list.getBaseFilters().addAll(((ListShowParameter) parameter).getListFilterParameter().getAllFilters());
            }
        }
        for (AbstractFormPlugin p : formPlugins()) {
            p.registerListener(e);
        }
        // a form that is not a bill opens as new data; its plug-ins read the key from the show parameter
        if (pk != null && !"".equals(pk) && model instanceof BillModel) {
            LoadDataEventArgs args = new LoadDataEventArgs(this, pk);
            for (AbstractFormPlugin p : formPlugins()) {
                p.loadData(args);
            }
            ((BillModel) model).load(pk);
            for (AbstractFormPlugin p : formPlugins()) {
                p.afterLoadData(e);
            }
        } else {
            model.createNewData();
            // New data is still being built: values the plug-ins set here fire no propertyChanged.
            model.beginInit();
            for (AbstractFormPlugin p : formPlugins()) {
                p.afterCreateNewData(e);
            }
            model.endInit();
        }
        bindData();
    }

    private void bindData() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : formPlugins()) {
            p.beforeBindData(e);
        }
        if (def.isList()) {
            ((BillList) getControl("billlistap")).refresh();
        }
        for (Object p : plugins) {
            if (p instanceof BillStatsCardCustomFilter) {
                // A portal stats card: the number of bills of its entity that match the custom filter.
                QFilter[] filters = {((BillStatsCardCustomFilter) p).getCustomFilter()};
                ((Label) getControl("count")).setText(String.valueOf(QueryServiceHelper.queryPrimaryKeys(def.getEntity(), filters, null, -1).size()));
            }
        }
        for (AbstractFormPlugin p : formPlugins()) {
            p.afterBindData(e);
        }
    }

    /** Runs event after the current request, as the client reports back what code asked of it. */
    public void later(Runnable event) {
        session.later(event);
    }

    public List<Object> getPlugins() {
        return plugins;
    }

    /** The controls created so far (by the plug-ins or the runner), by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    private List<AbstractFormPlugin> formPlugins() {
        List<AbstractFormPlugin> list = new ArrayList<>();
        for (Object p : plugins) {
            if (p instanceof AbstractFormPlugin) {
                list.add((AbstractFormPlugin) p);
            }
        }
        return list;
    }

    public FormDefinition getDefinition() {
        return def;
    }

    public Object getReturnData() {
        return returnData;
    }

    public OperationStatus getStatus() {
        return status;
    }

    /** False when setVisible(false, key) was the last call for key. */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    /** False when setEnable(false, key) was the last call for key. */
    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : formPlugins()) {
            p.propertyChanged(args);
        }
    }

    // ---- IFormView ----

    @Override
    public String getFormId() {
        return def.getKey();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    /**
     * Every requested type is cast from the page cache here, so asking for any service the page
     * cache does not implement throws ClassCastException, while the platform view returns its own
     * service object for each type.
     */
    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(pageCache);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
            List<String> items = def.getContainerItems(key);
            if (control instanceof Container && items != null) {
                for (String item : items) {
                    ((Container) control).getItems().add(getControl(item));
                }
            }
        }
        return (T) control;
    }

    private Control createControl(String key) {
        String kind = def.getControls().get(key);
        if (kind == null && def.isList() && "billlistap".equals(key)) {
            return new BillList();
        }
        if (kind != null) {
            switch (kind) {
                case "label": return new Label();
                case "toolbar": return new Toolbar();
                case "tab": return new Tab();
                case "treeview": return new TreeView();
                case "countdown": return new CountDown();
                case "html": return new Html();
                case "richtexteditor": return new RichTextEditor();
                case "attachmentpanel": return new AttachmentPanel();
                case "container":
                case "flexpanel": return new Container();
                case "billlist": return new BillList();
                default: return new Control();
            }
        }
        if (model.getDataEntityType().getAllEntities().containsKey(key)) {
            return new EntryGrid();
        }
        IDataEntityProperty p = model.getDataEntityType().findProperty(key);
        if (p == null) {
            return null;
        }
        return p instanceof BasedataProp ? new BasedataEdit() : new Control();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return doOperation(operateKey);
    }

    /** Runs operation key: beforeDoOperation, the work of its type unless cancelled, afterDoOperation. */
    public OperationResult doOperation(String key) {
        JsonNode spec = def.getOperation(key);
        OperationResult result = new OperationResult();
        if (spec == null) {
            result.setSuccess(false);
            session.print("op " + key + ": failed, no such operation on " + def.getKey());
            return result;
        }
        FormOperate op = new FormOperate(key, spec.path("type").asText());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : formPlugins()) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            session.print("op " + key + ": cancelled");
            return result;
        }
        try {
            Operations.execute(this, op, spec, result);
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        session.print("op " + key + ": " + (result.isSuccess() ? "success" : "failed")
                + (result.getMessage() == null ? "" : ", " + result.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        for (AbstractFormPlugin p : formPlugins()) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** The bill was reloaded from the store: the plug-ins see the load and the binding again. */
    void reload() {
        if (model instanceof BillModel && ((BillModel) model).getPKValue() != null) {
            ((BillModel) model).load(((BillModel) model).getPKValue());
            EventObject e = new EventObject(this);
            for (AbstractFormPlugin p : formPlugins()) {
                p.afterLoadData(e);
            }
        }
        bindData();
    }

    /** The user clicks key: a button or label (click listeners), else a toolbar item (beforeItemClick, itemClick); then its operation. */
    public void click(String key) {
        String opKey = def.getOperation(key) != null ? key : null;
        Control control = getControl(key);
        if (control != null && !(control instanceof Toolbar)) {
            control.click();
        } else {
            Set<ItemClickListener> listeners = new LinkedHashSet<>(formPlugins());
            for (Control c : new ArrayList<>(controls.values())) {
                listeners.addAll(c.getItemClickListeners());
            }
            Object source = control == null ? this : control;
            BeforeItemClickEvent before = new BeforeItemClickEvent(source, opKey);
            for (ItemClickListener l : listeners) {
                l.beforeItemClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            ItemClickEvent evt = new ItemClickEvent(source, opKey);
            for (ItemClickListener l : listeners) {
                l.itemClick(evt);
            }
        }
        if (opKey != null) {
            doOperation(opKey);
        }
    }

    /** The user clicks a hyperlink: in a bill list, on row (or the selected row), else in an entry grid. */
    public void link(String field, int row) {
        if (def.isList()) {
            BillList list = getControl("billlistap");
            if (row < 0) {
                row = list.getCurrentSelectedRowInfo() == null ? 0 : list.indexOf(list.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            }
            Object pk = list.getRows().get(row).getPkValue();
            list.select(pk);
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, field, row));
            for (Object p : plugins) {
                if (p instanceof IListPlugin) {
                    ((IListPlugin) p).billListHyperLinkClick(args);
                }
            }
            if (!args.isCancel()) {
                showBill(pk);
            }
            return;
        }
        String entry = model.entryOf(field);
        if (entry == null) {
            throw new KDBizException(field + " is not a field of an entry grid");
        }
        EntryGrid grid = getControl(entry);
        grid.clickHyperLink(field, row < 0 ? model.getEntryCurrentRowIndex(entry) : row);
    }

    /** A file was uploaded into attachment field key (an entry field: on its current row). */
    @SuppressWarnings("unchecked")
    public void uploadAttachment(String key, String name, String url, long size) {
        AttachmentProp p = (AttachmentProp) model.getDataEntityType().findProperty(key);
        String entity = ((BasedataProp) p.getItemType().getProperty("fbasedataid")).getBaseEntityId();
        DynamicObject attachment = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        attachment.set("name", name);
        attachment.set("url", url);
        attachment.set("size", size);
        SaveServiceHelper.save(new DynamicObject[] {attachment});
        String entry = model.entryOf(key);
        int row = entry == null ? 0 : model.getEntryCurrentRowIndex(entry);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject item : (List<DynamicObject>) model.getValue(key, row)) {
            ids.add(item.getDynamicObject("fbasedataid").getPkValue());
        }
        ids.add(attachment.getPkValue());
        model.setValue(key, ids, row);
    }

    /** A list row opens its bill: beforeShowBill on the plug-ins, then the bill form. */
    public void showBill(Object pk) {
        BillShowParameter bp = new BillShowParameter();
        bp.setFormId(def.getEntity());
        bp.setPkId(pk);
        bp.setStatus(OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bp);
        for (Object p : plugins) {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).beforeShowBill(e);
            }
        }
        showForm(bp);
    }

    /** F7 on a base data field: beforeF7Select on its listeners, then the choices their filters leave. */
    public List<DynamicObject> f7(String field, int row) {
        IDataEntityProperty p = model.getDataEntityType().findProperty(field);
        if (!(p instanceof BasedataProp)) {
            throw new KDBizException(field + " is not a base data field");
        }
        String entity = ((BasedataProp) p).getBaseEntityId();
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(entity);
        BasedataEdit edit = getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, lp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        List<QFilter> filters = lp.getListFilterParameter().getAllFilters();
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, filters.toArray(new QFilter[0]), "id", -1);
        List<DynamicObject> choices = new ArrayList<>();
        for (Object pk : pks) {
            choices.add(BusinessDataServiceHelper.loadSingle(pk, entity, null));
        }
        return choices;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        // Pure UI: the runner shows no cells of a row.
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void updateView() {
        // A list reloads its rows; otherwise nothing to redraw: the runner reads the model when asked.
        if (def.isList()) {
            ((BillList) getControl("billlistap")).refresh();
        }
    }

    @Override
    public void updateView(String key) {
        // Nothing to redraw: the runner reads the model when asked.
    }

    @Override
    public void showForm(FormShowParameter param) {
        session.open(param, this);
    }

    @Override
    public void close() {
        closed = true;
        session.closed(this);
        if (parent != null && !parent.closed && parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData);
            for (AbstractFormPlugin p : parent.formPlugins()) {
                if (p.getPluginName().equals(parameter.getCloseCallBack().getPluginName())) {
                    p.closedCallBack(e);
                }
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    /**
     * The URL is only printed to the session in this stub, whereas the platform view has the
     * client open it in the browser.
     */
    @Override
    public void openUrl(String url) {
        session.print("url: " + url);
    }

    /**
     * The path is only printed in this stub, whereas the platform view makes the client download
     * the file.
     */
    @Override
    public void download(String path) {
        session.print("download: " + path);
    }

    @Override
    public void showLoading(LocaleString text) {
        // Pure UI: no loading mask to show.
    }

    @Override
    public void hideLoading() {
        // Pure UI: no loading mask to hide.
    }

    /**
     * The message only becomes a printed line in the session here, whereas the platform view shows
     * it on the client page.
     */
    @Override
    public void showMessage(String msg) {
        session.print("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        session.print("message(" + type + "): " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showErrorNotification(String msg) {
        session.print("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        session.print("success: " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        session.print("tip: " + msg);
    }

    /**
     * The options argument is ignored and session.confirm gets only the text, whereas on the
     * platform MessageBoxOptions choose which buttons the dialog offers.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        session.confirm(this, msg, listener);
    }

    /**
     * Both the options and the confirm type are dropped here, whereas the platform uses them for
     * the dialog's buttons and kind.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        session.confirm(this, msg + (detail == null || detail.isEmpty() ? "" : " | " + detail), listener);
    }

    /** The user answered the confirmation callBackId. */
    public void confirmAnswered(String callBackId, MessageBoxResult result) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
        for (AbstractFormPlugin p : formPlugins()) {
            p.confirmCallBack(e);
        }
    }
}
