/*
 * Maps an assessment activity's stored status code to one of three constants and back, comparing
 * codes as exact strings.
 */
package kd.opmc.epa.business.domain.activity.enums;

/**
 * 考核活动状态（epa_activity.activitystatus）
 */
public enum ActivityStatusEnum {

    /** 待执行 */
    TO_BE_EXECUTE("10"),
    /** 执行中 */
    EXECUTING("30"),
    /** 已结束 */
    COMPLETED("40");

    private final String value;

    ActivityStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * 根据状态值取枚举，未知的值返回 null
     */
    public static ActivityStatusEnum getActivityStatusEnum(String value) {
        for (ActivityStatusEnum statusEnum : values()) {
            // Comparing from the constant's side means a null argument matches nothing and yields
            // null rather than throwing.
            if (statusEnum.value.equals(value)) {
                return statusEnum;
            }
        }
        return null;
    }
}
