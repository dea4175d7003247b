// Stand-in for the host platform's kd.bos.mvc.list.ListDataProvider: loads the rows of a bill list from the store.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters;
    private String orderBy;
    private List<BeforePackageDataListener> listeners;

    /** Set by the bill list before getData: the entity listed, its filters and order, who hears the rows. */
    public void setQuery(String entityId, List<QFilter> qFilters, String orderBy,
            List<BeforePackageDataListener> listeners) {
        this.entityId = entityId;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
        this.listeners = listeners;
    }

    /** The stored bills that pass the filters, in order, rows start..start+limit-1 (whole bills). */
    public DynamicObjectCollection getData(int start, int limit) {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityId, qFilters.toArray(new QFilter[0]),
                orderBy == null || orderBy.isEmpty() ? "id" : orderBy, -1);
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null);
        for (int i = start; i < pks.size() && rows.size() < limit; i++) {
            rows.add(BusinessDataServiceHelper.loadSingle(pks.get(i), entityId, null));
        }
        BeforePackageDataEvent e = new BeforePackageDataEvent(this, rows);
        for (BeforePackageDataListener l : listeners) {
            l.beforePackageData(e);
        }
        return rows;
    }
}
