package kd.opmc.epa.common.enums.per;

/**
 * Area registrations ("areapageid") that the permission pages treat apart: employee information
 * and summary.
 */
public enum AreaEnum {
    EMPINFO(1L),
    SUM(5L);

    private final Long value;

    AreaEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return this.value;
    }
}
