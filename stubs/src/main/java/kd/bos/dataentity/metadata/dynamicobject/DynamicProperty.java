// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a typed field of a schema entity.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.store.Values;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private LocaleString displayName;
    private Object defaultValue;
    private DynamicObjectType parent;

    /**
     * @param kind the schema field type (text, multilang, integer, long, decimal, qty, amount, price, date,
     *             datetime, boolean, combo, basedata, user, attachment, entry), or
     *             "plain" for the columns of a query row (values kept as given)
     */
    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
        this.displayName = new LocaleString(name);
        this.defaultValue = Values.typeDefault(kind);
    }

    @Override
    public String getName() {
        return name;
    }

    /** Stand-in only: the schema field type. */
    public String getKind() {
        return kind;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** Stand-in only: the row type for collection properties (entries, attachments), else null. */
    public DynamicObjectType getItemType() {
        return null;
    }

    /** Stand-in only: converts a value to this property's Java type (not for references or collections). */
    public Object convert(Object value) {
        return Values.convert(kind, value);
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }
}
