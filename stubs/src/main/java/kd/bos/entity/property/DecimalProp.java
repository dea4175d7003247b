// Stand-in for the host platform's kd.bos.entity.property.DecimalProp: a decimal field (decimal, qty).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    public DecimalProp(String name, String kind) {
        super(name, kind);
    }
}
