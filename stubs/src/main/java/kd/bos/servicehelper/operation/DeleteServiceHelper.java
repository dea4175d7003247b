// Stand-in for the host platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes stored objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Query;
import kd.bos.store.Store;
import kd.bos.store.Values;

public class DeleteServiceHelper {

    /** Deletes the objects with these ids; returns how many were stored. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(type.getName());
        int count = 0;
        for (Object pk : pks) {
            if (Store.get().delete(main, Values.toLong(pk))) {
                count++;
            }
        }
        return count;
    }

    /** Deletes the objects passing the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
        int count = 0;
        for (DynamicObject o : Query.load(entity, filters)) {
            if (Store.get().delete(main, Values.toLong(o.getPkValue()))) {
                count++;
            }
        }
        return count;
    }
}
