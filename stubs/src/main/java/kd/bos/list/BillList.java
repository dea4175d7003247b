// Stand-in for the host platform's kd.bos.list.BillList: the bill list control (rows through the list plug-ins and a ListDataProvider, selection).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String billFormId;
    private QFilter filter;
    private final List<QFilter> baseFilters = new ArrayList<>();
    private final List<BeforePackageDataListener> packageDataListeners = new ArrayList<>();
    private DynamicObjectCollection rows;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Filters the list was opened with (ListShowParameter), kept on every refresh. */
    public List<QFilter> getBaseFilters() {
        return baseFilters;
    }

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** Asks the plug-ins for filters and a data provider, then loads the rows. */
    public void refresh() {
        List<Object> plugins = ((FormView) getView()).getPlugins();
        List<QFilter> filters = new ArrayList<>(baseFilters);
        if (filter != null) {
            filters.add(filter);
        }
        SetFilterEvent filterEvent = new SetFilterEvent(filters);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (Object p : plugins) {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).setFilter(filterEvent);
            }
        }
        for (Object p : plugins) {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).beforeCreateListDataProvider(providerArgs);
            }
        }
        ListDataProvider provider = providerArgs.getListDataProvider() != null
                ? providerArgs.getListDataProvider() : new ListDataProvider();
        provider.setQuery(billFormId, filterEvent.getQFilters(), filterEvent.getOrderBy(), packageDataListeners);
        rows = provider.getData(0, Integer.MAX_VALUE);
        selectedRows.removeIf(r -> indexOf(r.getPrimaryKeyValue()) < 0);
        if (focusRow != null && indexOf(focusRow.getPrimaryKeyValue()) < 0) {
            focusRow = null;
        }
    }

    /** The rows shown (loaded on first use). */
    public DynamicObjectCollection getRows() {
        if (rows == null) {
            refresh();
        }
        return rows;
    }

    /** Row index of a primary key (compared as text), or -1. */
    public int indexOf(Object pk) {
        DynamicObjectCollection list = getRows();
        for (int i = 0; i < list.size(); i++) {
            if (Objects.equals(String.valueOf(list.get(i).getPkValue()), String.valueOf(pk))) {
                return i;
            }
        }
        return -1;
    }

    /** The user selects these rows (by primary key); false when one is not in the list. */
    public boolean select(Object... pks) {
        selectedRows.clear();
        focusRow = null;
        for (Object pk : pks) {
            int i = indexOf(pk);
            if (i < 0) {
                return false;
            }
            focusRow = new ListSelectedRow(getRows().get(i).getPkValue());
            selectedRows.add(focusRow);
        }
        return true;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : getRows()) {
            all.add(new ListSelectedRow(row.getPkValue()));
        }
        return all;
    }
}
