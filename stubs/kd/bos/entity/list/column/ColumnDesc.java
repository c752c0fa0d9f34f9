// Stand-in for the platform's description of a list column bound to a field.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
