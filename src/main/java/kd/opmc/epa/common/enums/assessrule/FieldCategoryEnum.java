package kd.opmc.epa.common.enums.assessrule;

/**
 * The category of an area field ("areafield.category").
 */
public enum FieldCategoryEnum {
    INDICATOR_DES("1"),
    FINISH_DES("2"),
    EVALUATION_DES("3");

    private final String value;

    FieldCategoryEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
