// Stand-in for the host platform's kd.bos.orm.ORM: turns a DataSet into plain objects.
package kd.bos.orm;

import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.store.ListDataSet;
import kd.bos.store.Query;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** One plain object per remaining row, with a property per column. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        if (dataSet instanceof ListDataSet) {
            ListDataSet ds = (ListDataSet) dataSet;
            return Query.toPlain(ds.getEntity(), ds.getKeys(), new ArrayList<>(ds.drain()));
        }
        String[] names = dataSet.getRowMeta().getFieldNames();
        java.util.List<Object[]> rows = new ArrayList<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            rows.add(values);
        }
        return Query.toPlain("dataset", java.util.Arrays.asList(names), rows);
    }
}
