// Stand-in internal: a DataSet over the rows of an in-memory query.
package kd.bos.store;

import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDException;

public final class ListDataSet implements DataSet {

    private final String entity;
    private final List<String> keys;
    private final List<Object[]> rows;
    private int next;

    public ListDataSet(String entity, List<String> keys, List<Object[]> rows) {
        this.entity = entity;
        this.keys = keys;
        this.rows = rows;
    }

    /** Stand-in only: the entity queried. */
    public String getEntity() {
        return entity;
    }

    /** Stand-in only: the column keys. */
    public List<String> getKeys() {
        return keys;
    }

    /** Stand-in only: the rows not read yet; marks them read. */
    public List<Object[]> drain() {
        List<Object[]> rest = rows.subList(next, rows.size());
        next = rows.size();
        return rest;
    }

    @Override
    public RowMeta getRowMeta() {
        return () -> keys.toArray(new String[0]);
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final Object[] values = rows.get(next++);
        return new Row() {
            @Override
            public Object get(String field) {
                int i = keys.indexOf(field);
                if (i < 0) {
                    throw new KDException("No field '" + field + "' in the rows of " + entity + " " + keys);
                }
                return values[i];
            }

            @Override
            public String getString(String field) {
                return Values.toStr(get(field));
            }
        };
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
