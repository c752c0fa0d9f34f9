package kd.opmc.epa.common.enums.calibration;

/**
 * How a calibration result that breaks the forced distribution is handled ("dealway").
 */
public enum CalibDealWayEnum {
    STRICT_CONTROL("1"),
    NOT_STRICT_CONTROL("2");

    private final String value;

    CalibDealWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
