/*
 * Holds the single stored datastatus code of a calibration activity, exposed as a string through
 * getValue.
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * 校准活动（epa_calibactivity）数据状态 datastatus
 */
public enum CalibActivityDataStatusEnum {

    /** 已结束 */
    COMPLETED("30");

    private final String value;

    CalibActivityDataStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
