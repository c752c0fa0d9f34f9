// Stand-in for the platform's description of a list column: its key and the field it shows.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    private final String key;
    private final String fieldKey;

    protected AbstractColumnDesc(String key, String fieldKey) {
        this.key = key;
        this.fieldKey = fieldKey;
    }

    public String getKey() {
        return this.key;
    }

    public String getFieldKey() {
        return this.fieldKey;
    }
}
