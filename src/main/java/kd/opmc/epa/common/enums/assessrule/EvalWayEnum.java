package kd.opmc.epa.common.enums.assessrule;

import java.util.Arrays;
import java.util.Objects;

/**
 * How an assessment form evaluates ("evalway"): by score or by level.
 */
public enum EvalWayEnum {
    SCORE("1"),
    LEVEL("2");

    private final String value;

    EvalWayEnum(String value) {
        this.value = value;
    }

    /**
     * The way of a value, or null for an unset or unknown value.
     */
    public static EvalWayEnum getEvalWay(String value) {
        return Arrays.stream(values()).filter(e -> Objects.equals(e.value, value)).findFirst().orElse(null);
    }

    public String getValue() {
        return this.value;
    }
}
