/*
 * Stored datastatus codes of a calibration group for the calibrating and completed states, exposed
 * as strings through getValue.
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * 校准组（epa_calibgroup）数据状态 datastatus
 */
public enum CalibGroupDataStatusEnum {

    /** 校准中 */
    CALIBING("20"),
    /** 已完成 */
    COMPLETED("30");

    private final String value;

    CalibGroupDataStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
