package kd.opmc.epa.common.enums.activitymanage;

/**
 * How a multi-period summary weighs its periods ("mpmode").
 */
public enum MpModeEnum {
    AVG_WEIGHT("1"),
    CUSTOM_PROPORTION("2");

    private final String code;

    MpModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
