package kd.opmc.epa.common.enums.per;

/**
 * How a field's display is set for a flow node ("fielddissettings").
 */
public enum FieldDisplayEnum {
    OPEN_CAN_CLOSE("1"),
    CLOSE_CAN_OPEN("2"),
    AREA_ABOUT("3");

    private final String value;

    FieldDisplayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
