package kd.opmc.epa.common.enums.assessrule;

/**
 * Whether the indicators use their area's score system ("consistentwitharea").
 */
public enum ConsistentWithaAreaEnum {
    YES("1"),
    NO("0");

    private final String value;

    ConsistentWithaAreaEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
