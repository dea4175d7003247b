// Stand-in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper: stores objects, assigning ids to new objects and rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.store.Store;

public class SaveServiceHelper {

    /** Saves each object; returns them (with their ids set). */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Store.get().save(o);
        }
        return objects;
    }

    public static Object[] save(DynamicObjectType type, Object[] objects) {
        for (Object o : objects) {
            Store.get().save((DynamicObject) o);
        }
        return objects;
    }
}
