package kd.opmc.epa.common.enums.per;

/**
 * Area fields ("areafieldid") that the permission pages treat apart. WEIGHT is the same field as
 * AllFieldEnum.NORAML_WEIGHT.
 */
public enum FieldEnum {
    WEIGHT(1539295507585707008L);

    private final Long value;

    FieldEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return this.value;
    }
}
