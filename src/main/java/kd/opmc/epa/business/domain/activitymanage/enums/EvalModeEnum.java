/*
 * Two indicator evaluation modes, scoring and system input, each holding the code stored on the
 * indicator.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 指标评价方式（指标的 evalmode）
 */
public enum EvalModeEnum {

    /** 打分 */
    MARK("10"),
    /** 系统录入 */
    SYS_INPUT("30");

    private final String code;

    EvalModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
