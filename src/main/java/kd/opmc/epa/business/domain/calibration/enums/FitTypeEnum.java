/*
 * Two string codes, "1" and "0", recording whether a calibration distribution fits the plan.
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * 校准结果分布是否符合计划
 */
public enum FitTypeEnum {

    /** 符合 */
    MATCHES("1"),
    /** 不符合 */
    MISMATCH("0");

    private final String value;

    FitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
