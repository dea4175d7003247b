// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: named set of typed properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** A property of this type itself (no entry fields), or null. */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** A property by name, searching entries too; "entry.field" paths are accepted. Null when absent. */
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty own = getProperty(name);
        if (own != null) {
            return own;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = getProperty(name.substring(0, dot));
            if (head != null && head.getItemType() != null) {
                return head.getItemType().findProperty(name.substring(dot + 1));
            }
            return null;
        }
        for (IDataEntityProperty p : properties) {
            DynamicObjectType itemType = ((DynamicProperty) p).getItemType();
            if (itemType != null && !"attachment".equals(((DynamicProperty) p).getKind())) {
                IDataEntityProperty found = itemType.findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Stand-in only: adds a property (schema loading, query rows). */
    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    /** Stand-in only: the owning type of an entry row type, null for a main type. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }
}
