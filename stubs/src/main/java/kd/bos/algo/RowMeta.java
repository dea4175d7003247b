// Stand-in for the host platform's row description of a DataSet: the field names in select order.
package kd.bos.algo;

public interface RowMeta {

    String[] getFieldNames();
}
