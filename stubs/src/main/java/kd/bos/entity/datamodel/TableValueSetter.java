// Stand-in for the host platform's kd.bos.entity.datamodel.TableValueSetter: rows of values for a batch of new entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    public Object get(String field, int row) {
        return rows.get(row).get(field);
    }

    public int getCount() {
        return rows.size();
    }

    /** The values of one row, by field name. */
    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
