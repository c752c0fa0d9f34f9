package kd.opmc.epa.common.enums.evaloverall;

import java.util.Arrays;
import java.util.Objects;

/**
 * The choices of the evaluation list sort ("sortfield") and the row field each one sorts by.
 */
public enum SortFieldEnum {
    NUMBER("10", "num"),
    ADMINORG("20", "adminorgst"),
    POSITION("30", "positionindex"),
    SCORE("40", "ose"),
    LEVEL("50", "olevalue");

    private final String code;
    private final String field;

    SortFieldEnum(String code, String field) {
        this.code = code;
        this.field = field;
    }

    /**
     * The choice of a code, or null for an unknown code.
     */
    public static SortFieldEnum get(String code) {
        return Arrays.stream(values()).filter(e -> Objects.equals(e.code, code)).findFirst().orElse(null);
    }

    public String getField() {
        return this.field;
    }
}
