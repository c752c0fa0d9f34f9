package kd.opmc.epa.common.enums.per;

/**
 * How a field's required flag is set for a flow node ("requiredsettings").
 */
public enum FieldRequiredEnum {
    NONE("0"),
    OPEN_CAN_CLOSE("1"),
    CLOSE_CAN_OPEN("2"),
    AREA_ABOUT("3");

    private final String value;

    FieldRequiredEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
