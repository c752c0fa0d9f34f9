package kd.opmc.epa.common.enums.per;

/**
 * How a field's modify right is set for a flow node ("fieldupsettings").
 */
public enum FieldUpdateEnum {
    NONE("0"),
    OPEN_CAN_CLOSE("1"),
    CLOSE_CAN_OPEN("2"),
    AREA_ABOUT("3");

    private final String value;

    FieldUpdateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
