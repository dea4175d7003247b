// Stand-in for the host platform's kd.bos.orm.ORM: turns a DataSet into plain objects.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.store.ListDataSet;
import kd.bos.store.Query;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** One plain object per remaining row, with a property per column. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        ListDataSet ds = (ListDataSet) dataSet;
        return Query.toPlain(ds.getEntity(), ds.getKeys(), ds.drain());
    }
}
