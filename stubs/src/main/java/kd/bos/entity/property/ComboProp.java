// Stand-in for the host platform's kd.bos.entity.property.ComboProp: a field with a fixed list of values and display names.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name, String kind) {
        super(name, kind);
    }

    /** The display name of the item whose value is {@code value}, or null. */
    public String getItemByName(String value) {
        return items.get(value);
    }

    /** Stand-in only: value to display name, in schema order. */
    public Map<String, String> getItems() {
        return items;
    }
}
