// Stand-in for the HR import/export header of one entity: its fields, and the sub-columns of each split field.
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportHeaderWriterFormat {

    private final String entity;

    private final List<String> fields;

    /** Split field key to its sub-columns (e.g. perffile -> perffile.number, perffile.name). */
    private final Map<String, List<String>> flexColumn = new LinkedHashMap<>();

    public ExportHeaderWriterFormat(String entity, List<String> fields) {
        this.entity = entity;
        this.fields = fields;
    }

    public String getEntity() {
        return entity;
    }

    public Map<String, List<String>> getFlexColumn() {
        return flexColumn;
    }

    /** The columns in order: a split field gives its sub-columns, any other field its key. */
    public List<String> getColumns() {
        List<String> columns = new ArrayList<>();
        for (String field : fields) {
            List<String> subs = flexColumn.get(field);
            if (subs == null) {
                columns.add(field);
            } else {
                columns.addAll(subs);
            }
        }
        return columns;
    }
}
