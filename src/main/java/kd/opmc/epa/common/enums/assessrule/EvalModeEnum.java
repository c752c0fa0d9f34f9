package kd.opmc.epa.common.enums.assessrule;

/**
 * The evaluation mode ("evalmode") of an area configuration.
 */
public enum EvalModeEnum {
    FULL_IN("10"),
    OPTION("20");

    private final String value;

    EvalModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
