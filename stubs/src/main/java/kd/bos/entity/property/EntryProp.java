// Stand-in for the host platform's kd.bos.entity.property.EntryProp: an entry (collection of rows with their own fields).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public EntryProp(String name, String kind, DynamicObjectType itemType) {
        super(name, kind);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
