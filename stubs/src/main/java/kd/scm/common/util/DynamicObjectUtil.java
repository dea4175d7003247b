// Replacement for the shared SCM library's kd.scm.common.util.DynamicObjectUtil: select lists from entity metadata and objects as maps.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * Comma-separated header fields of the entity: "id", every field that is not an entry, and
     * "x.id" after each base-data field x (so plain query rows answer "org.id"). The flag is
     * passed as false by every caller and changes nothing.
     */
    public static String getSelectfields(String entityKey, boolean flag) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp || fields.contains(name)) {
                continue;
            }
            fields.add(name);
            if (p instanceof BasedataProp) {
                fields.add(name + ".id");
            }
        }
        return String.join(",", fields);
    }

    /**
     * selectFields followed by the fields of the entry entryKey as "entryKey.field" (its id and
     * seq included, sub-entries left out). The flag changes nothing.
     */
    public static String getEntrySelectfields(String selectFields, String entityKey, String entryKey, boolean flag) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        EntityType entryType = type.getAllEntities().get(entryKey);
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : entryType.getProperties()) {
            if (!(p instanceof EntryProp)) {
                fields.add(entryKey + "." + p.getName());
            }
        }
        return selectFields + "," + String.join(",", fields);
    }

    /** Lower-case names of the properties of an entry row type. */
    public static List<String> getEntryentityProperties(DynamicObjectType entryType) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : entryType.getProperties()) {
            names.add(p.getName().toLowerCase());
        }
        return names;
    }

    /** Keys of the field controls inside the container, searched through nested containers. */
    public static List<String> getContainerProperties(Container container) {
        List<String> keys = new ArrayList<>();
        if (container != null) {
            collectFields(container, keys);
        }
        return keys;
    }

    private static void collectFields(Container container, List<String> keys) {
        for (Control item : container.getItems()) {
            if (item instanceof Container) {
                collectFields((Container) item, keys);
            } else if (isField(item) && !keys.contains(item.getKey())) {
                keys.add(item.getKey());
            }
        }
    }

    /** A control bound to a field of its form's model. */
    private static boolean isField(Control control) {
        IFormView view = control.getView();
        IDataModel model = view == null ? null : view.getModel();
        return model != null && model.getDataEntityType().findProperty(control.getKey()) != null;
    }

    /** A plain query row as property (alias) name -> value. */
    public static Map<String, Object> object2MapByQuery(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            map.put(p.getName(), row.get(p.getName()));
        }
        return map;
    }

    /** A row as property name -> value. */
    public static Map<String, Object> plainObject2Map(DynamicObject row) {
        return object2MapByQuery(row);
    }

    /** Renumbers the seq of the entry's rows 1..n in collection order. */
    public static void setBillEntrySeq(DynamicObject bill, String entryKey) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }
}
