package kd.opmc.epa.common.enums.calibration;

/**
 * What a calibration task calibrates ("calibway"): the score or the level.
 */
public enum CalibWayEnum {
    BY_SCORE("1"),
    BY_LEVEL("2");

    private final String value;

    CalibWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
