// Stand-in for the host platform's kd.bos.servicehelper.QueryServiceHelper: plain-row queries over the stand-in store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.store.ListDataSet;
import kd.bos.store.Query;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        Query.Result r = Query.query(entity, select, filters, orderBy, -1);
        return Query.toPlain(entity, r.keys, r.rows);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        Query.Result r = Query.query(entity, select, filters, null, 1);
        DynamicObjectCollection rows = Query.toPlain(entity, r.keys, r.rows);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy,
        int top) {
        Query.Result r = Query.query(entity, select, filters, orderBy, top);
        return new ListDataSet(entity, r.keys, r.rows);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        Query.Result r = Query.query(entity, "id", filters, orderBy, top);
        List<Object> ids = new ArrayList<>();
        for (Object[] row : r.rows) {
            ids.add(row[0]);
        }
        return ids;
    }
}
