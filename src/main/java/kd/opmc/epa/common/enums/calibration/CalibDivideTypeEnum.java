package kd.opmc.epa.common.enums.calibration;

/**
 * How a calibration ratio rule splits the objects ("dividetype"): by percentage or by head count.
 */
public enum CalibDivideTypeEnum {
    PERCENT("1"),
    EMPLOYEECOUNT("2");

    private final String value;

    CalibDivideTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
