// Stand-in for the host platform's attachment field property: a collection of rows each referencing a bd_attachment row (fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AttachmentProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public AttachmentProp(String name, String kind, DynamicObjectType itemType) {
        super(name, kind);
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
