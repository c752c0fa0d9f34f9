// Stand-in for the platform's description of a text list column.
package kd.bos.entity.list.column;

public class TextColumnDesc extends ColumnDesc {
    public TextColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
