// Stand-in for the host platform's kd.bos.algo.Row: one row of a DataSet, keyed by the select list.
package kd.bos.algo;

public interface Row {

    Object get(String field);

    String getString(String field);
}
