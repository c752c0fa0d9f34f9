/*
 * Stored status codes of a calibration-activity object; RETURNED ("20") is the status that
 * CalibGroupObjDomainService filters out of its group-object reads.
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * 校准活动对象（epa_calibactobj）状态
 */
public enum CalibActObjStatusEnum {

    /** 校准中 */
    NORMAL("10"),
    /** 已退回 */
    RETURNED("20"),
    /** 已结束校准 */
    ENDED("30");

    private final String value;

    CalibActObjStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
