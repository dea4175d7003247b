// Stand-in for the host platform's kd.bos.algo.DataSet: rows of an in-memory query, read once.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
