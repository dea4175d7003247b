// Stand-in for the host platform's kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: the properties of a type, in schema order.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** The reference (basedata) properties. */
    public List<IDataEntityProperty> getComplexProperties(boolean onlyDbProperty) {
        List<IDataEntityProperty> result = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof BasedataProp) {
                result.add(p);
            }
        }
        return result;
    }
}
