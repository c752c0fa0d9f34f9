package kd.opmc.epa.common.enums.activitymanage;

/**
 * Where a performance result ("datasource") comes from.
 */
public enum DataSourceEnum {
    MANUAL_ADDITION("1"),
    EXT_INTEGRATION("2");

    private final String code;

    DataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
