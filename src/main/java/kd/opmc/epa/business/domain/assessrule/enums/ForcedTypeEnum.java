/*
 * Lists the two stored codes that say whether an area's score is a floor or a ceiling for the sum
 * of its indicator scores.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

/**
 * 区域分值强控方式（区域实例的 forcedtype）：指标分值合计不低于或不高于区域分值
 */
public enum ForcedTypeEnum {

    /** 区域分值为下限 */
    MIN_LIMIT("10"),
    /** 区域分值为上限 */
    MAX_LIMIT("20");

    /**
     * Stored string code; getValue returns it for comparison with persisted values.
     */
    private final String value;

    ForcedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
