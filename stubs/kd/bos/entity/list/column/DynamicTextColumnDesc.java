// Stand-in for the platform's description of a list column whose text plug-ins fill as rows are packed.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends ColumnDesc {
    public DynamicTextColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
