package kd.opmc.epa.common.enums.evaloverall;

/**
 * The order of the evaluation list sort ("sortorder").
 */
public enum SortOrderEnum {
    DESC("desc");

    private final String code;

    SortOrderEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
