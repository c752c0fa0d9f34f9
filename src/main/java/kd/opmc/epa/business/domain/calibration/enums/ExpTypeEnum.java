/*
 * Maps stored exptype codes to check types; isFit checks only the upper bound for DEFAULT_OPT,
 * checks both bounds for RANGE_OPT and passes every other type.
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * 正态分布规则分录的校验方式 exptype：1 自定义（单边），2 不限制，3 范围
 */
public enum ExpTypeEnum {

    /** 自定义 */
    DEFAULT_OPT("1"),
    /** 不限 */
    NO_LIMIT_OPT("2"),
    /** 范围 */
    RANGE_OPT("3"),
    /** 未知的校验方式，不生成计划值 */
    OTHER("");

    private final String value;

    ExpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * 按存储值取校验方式，未知值为 OTHER
     */
    public static ExpTypeEnum getExtTypeEnum(String value) {
        // OTHER is skipped, so its empty value never matches. An empty, null or unknown code falls
        // through to OTHER; for example "3" gives RANGE_OPT and null gives OTHER.
        for (ExpTypeEnum expTypeEnum : values()) {
            if (expTypeEnum != OTHER && expTypeEnum.value.equals(value)) {
                return expTypeEnum;
            }
        }
        return OTHER;
    }
}
