package kd.opmc.epa.common.enums.calibration;

/**
 * The kind of a calibration flow node ("calibtype").
 */
public enum CalibTypeEnum {
    CALIBRATE("1"),
    AUDIT("2");

    private final String value;

    CalibTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
