// Stand-in for the platform's tip shown on a field.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipType {
        Error, Warning, Info
    }

    private FieldTipType tipType = FieldTipType.Error;
    private String fieldKey;
    private String tip;
    private boolean success;

    public FieldTip() {
    }

    public FieldTip(FieldTipType tipType, String fieldKey, String tip) {
        this.tipType = tipType;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return (success ? "cleared" : tipType) + " " + fieldKey + (success ? "" : ": " + tip);
    }
}
