package kd.opmc.epa.common.enums.assessrule;

/**
 * How the scores of a normal indicator area may be adjusted ("adjusttype").
 */
public enum AdjustTypeEnum {
    NORMAL("1"),
    CUSTOM("2");

    private final String value;

    AdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
