// Stand-in for the platform's operation column of a list (its cells are links).
package kd.bos.list.column;

import kd.bos.entity.list.column.ColumnDesc;

public class ListOperationColumnDesc extends ColumnDesc {
    public ListOperationColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
