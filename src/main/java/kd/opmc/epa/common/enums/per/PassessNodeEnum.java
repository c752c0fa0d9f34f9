package kd.opmc.epa.common.enums.per;

/**
 * Assessment nodes ("passnode") by their role in the activity process.
 */
public enum PassessNodeEnum {
    RESULT_CONFIRMATION(8L);

    private final Long value;

    PassessNodeEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return this.value;
    }
}
