// Stand-in for the host platform's kd.bos.servicehelper.BusinessDataServiceHelper: whole objects (with entries and references) from the stand-in store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Query;
import kd.bos.store.Store;
import kd.bos.store.Values;

/** The selected-fields argument is not used: whole objects are loaded. */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> list = Query.load(entity, filters);
        return list.toArray(new DynamicObject[0]);
    }

    /** The object with this id, or null. */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Store.get().load(EntityMetadataCache.getDataEntityType(entity), Values.toLong(pk));
    }

    /** The first object passing the filters, or null. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> list = Query.load(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName(), null);
    }

    /** A new object of the entity with default values (not stored). */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
