// Stand-in for the host platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes stored objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.store.Store;
import kd.bos.store.Values;

public class DeleteServiceHelper {

    /** Deletes the stored objects with these ids. */
    public static void delete(DynamicObjectType type, Object[] pks) {
        String table = EntityMetadataCache.getDataEntityType(type.getName()).getTableName();
        for (Object pk : pks) {
            Store.get().removeRow(table, Values.toLong(pk));
        }
    }
}
