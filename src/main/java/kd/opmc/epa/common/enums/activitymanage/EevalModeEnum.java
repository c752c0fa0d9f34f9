package kd.opmc.epa.common.enums.activitymanage;

/**
 * The evaluation mode ("evalmode") of an area configuration.
 */
public enum EevalModeEnum {
    /**
     * Scores picked from interval options ("evaloption"), the same value as
     * assessrule.EvalModeEnum.OPTION.
     */
    INTERVAL("20");

    private final String code;

    EevalModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
