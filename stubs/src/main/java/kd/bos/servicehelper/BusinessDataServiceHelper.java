// Stand-in for the host platform's kd.bos.servicehelper.BusinessDataServiceHelper: objects (the selected fields, with entries and references) from the stand-in store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Query;
import kd.bos.store.Store;
import kd.bos.store.Values;

/** Objects hold the selected fields only (see Query.selected); with none selected, whole objects. */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        MainEntityType type = Query.selected(entity, fields);
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : Query.load(entity, filters)) {
            list.add(Store.get().load(type, Values.toLong(o.getPkValue())));
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** The object with this id, or null. */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Store.get().load(Query.selected(entity, fields), Values.toLong(pk));
    }

    /** The first object passing the filters, or null. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] list = load(entity, fields, filters);
        return list.length == 0 ? null : list[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName(), null);
    }

    /** A new object of the entity with default values (not stored). */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
