// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject: values by property name of a schema (or query row) type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.store.Ref;
import kd.bos.store.Store;
import kd.bos.store.Values;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    /** A new object with the default value of every property and empty entries. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getItemType() != null) {
                values.put(dp.getName(), new DynamicObjectCollection(dp.getItemType(), this));
            } else if (dp instanceof BasedataProp) {
                values.put(dp.getName(), refOf((BasedataProp) dp, dp.getDefaultValue()));
            } else {
                values.put(dp.getName(), dp.convert(dp.getDefaultValue()));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Setting a value here fires no change events, so there is nothing to suspend. */
    public void beginInit() {
    }

    public void endInit() {
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : values.get("id");
    }

    /**
     * The value of a property. {@code x_id} answers the id of reference {@code x} (0 when empty); a dotted path
     * reads through references ({@code org.name}).
     */
    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return read(p);
        }
        if (name.endsWith("_id")) {
            DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base instanceof BasedataProp) {
                return Values.toLong(values.get(base.getName()));
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = type.getProperty(name.substring(0, dot));
            if (head != null) {
                Object v = read(head);
                return v == null ? null : ((DynamicObject) v).get(name.substring(dot + 1));
            }
        }
        throw new KDException("No property '" + name + "' in " + type.getName());
    }

    private Object read(DynamicProperty p) {
        Object v = values.get(p.getName());
        if (v instanceof Ref) {
            v = Store.get().resolve((Ref) v);
            values.put(p.getName(), v);
        }
        return v;
    }

    /**
     * Sets a property, converted to its type. A reference accepts a DynamicObject or an id (then loads the row);
     * {@code x_id} sets reference x by id; a collection accepts another collection (rows copied) or null (cleared),
     * an attachment field also a list of attachment ids.
     */
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base instanceof BasedataProp) {
                values.put(base.getName(), refOf((BasedataProp) base, value));
                return;
            }
        }
        if (p == null) {
            throw new KDException("No property '" + name + "' in " + type.getName());
        }
        if (p instanceof BasedataProp) {
            values.put(name, refOf((BasedataProp) p, value));
        } else if (p.getItemType() != null) {
            DynamicObjectCollection target = (DynamicObjectCollection) values.get(name);
            if (value == target) {
                return;
            }
            Object[] source = value instanceof Collection ? ((Collection<?>) value).toArray() : null;
            target.clear();
            if (source != null) {
                for (Object item : source) {
                    DynamicObject row = target.addNew();
                    if (item instanceof DynamicObject) {
                        copyInto((DynamicObject) item, row, p instanceof AttachmentProp);
                    } else if (p instanceof AttachmentProp) {
                        row.set("fbasedataid", item);
                        row.set("id", Values.toLong(item));
                    }
                }
            }
        } else {
            values.put(name, p.convert(value));
        }
    }

    private static void copyInto(DynamicObject from, DynamicObject to, boolean keepId) {
        for (IDataEntityProperty p : to.type.getProperties()) {
            String n = p.getName();
            if ((!keepId && "id".equals(n)) || "seq".equals(n) || from.type.getProperty(n) == null) {
                continue;
            }
            to.set(n, from.get(n));
        }
    }

    private static Object refOf(BasedataProp p, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        long id = Values.toLong(value);
        return id == 0L ? null : new Ref(p.getBaseEntityId(), id);
    }

    /** Stand-in only: the stored value without resolving a reference (a Ref, a DynamicObject or null). */
    public Object peek(String name) {
        return values.get(name);
    }

    /** Stand-in only: puts a raw value (used by the store when building objects). */
    public void putValue(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public int getInt(String name) {
        return Values.toInt(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(Values.toStr(v));
    }
}
