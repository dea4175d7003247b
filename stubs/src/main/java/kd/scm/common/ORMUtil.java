// Replacement for the shared SCM library's kd.scm.common.ORMUtil: loads bills by a field -> operator -> value map, makes new entry rows.
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {

    private ORMUtil() {
    }

    /**
     * Loads the objects of entityKey with the given fields that match every condition of params
     * (field -> {operator -> value}).
     */
    public static DynamicObject[] load(String entityKey, String selectFields, Map<String, Map<String, Object>> params) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> field : params.entrySet()) {
            for (Map.Entry<String, Object> cond : field.getValue().entrySet()) {
                filters.add(new QFilter(field.getKey(), cond.getKey(), cond.getValue()));
            }
        }
        return BusinessDataServiceHelper.load(entityKey, selectFields, filters.toArray(new QFilter[0]));
    }

    /** A new, detached object (e.g. an entry row) of the given type, with its defaults. */
    public static DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }
}
