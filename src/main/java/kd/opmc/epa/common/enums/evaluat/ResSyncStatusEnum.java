package kd.opmc.epa.common.enums.evaluat;

/**
 * The state of an activity record's result sync to the performance file ("ressyncstatus").
 */
public enum ResSyncStatusEnum {
    ARCHIVED("1");

    private final String code;

    ResSyncStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
