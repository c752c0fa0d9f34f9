package kd.opmc.epa.common.enums.perfcalibration;

/**
 * The calibration state of a calibration object ("calibstatus").
 */
public enum CalibStatusEnum {
    ALIBRATED("1");

    private final String code;

    CalibStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
