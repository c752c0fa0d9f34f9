// Stand-in for the platform's batch of entry rows: fields and their values row by row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        int col = fields.size();
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            set(col, i, values[i]);
        }
    }

    public void addRow(Object... values) {
        rows.add(Arrays.copyOf(values, Math.max(values.length, fields.size())));
    }

    private void set(int col, int row, Object value) {
        while (rows.size() <= row) {
            rows.add(new Object[fields.size()]);
        }
        Object[] r = rows.get(row);
        if (r.length <= col) {
            r = Arrays.copyOf(r, col + 1);
            rows.set(row, r);
        }
        r[col] = value;
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public Object getValue(String field, int row) {
        int col = fields.indexOf(field);
        Object[] r = rows.get(row);
        return col < r.length ? r[col] : null;
    }
}
