package kd.opmc.epa.common.enums.per;

/**
 * Where the level rule of a multi-period summary comes from ("mplevelset").
 */
public enum GradeRuleSrcEnum {
    KEEPSAME("1"),
    SETTINGSELF("2");

    private final String value;

    GradeRuleSrcEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
