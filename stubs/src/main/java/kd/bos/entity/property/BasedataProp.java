// Stand-in for the host platform's kd.bos.entity.property.BasedataProp: a reference to a row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String kind, String baseEntityId) {
        super(name, kind);
        this.baseEntityId = baseEntityId;
    }

    /** The key of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
