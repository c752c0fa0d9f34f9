package kd.opmc.epa.common.enums.assessrule;

import java.util.Arrays;
import java.util.Objects;

/**
 * How the indicator weights of an area are set ("indweightctrl").
 */
public enum IndWeightCtrlEnum {
    AREA_IND_WEIGHT_EQ_100PER("1"),
    AREA_IND_WEIGHT_EQ_AREA_WEIGHT("2"),
    AREA_IND_WEIGHT_AVERAGE("3");

    private final String value;

    IndWeightCtrlEnum(String value) {
        this.value = value;
    }

    /**
     * The control of a value, or null for an unset or unknown value.
     */
    public static IndWeightCtrlEnum getEnum(String value) {
        return Arrays.stream(values()).filter(e -> Objects.equals(e.value, value)).findFirst().orElse(null);
    }

    public String getValue() {
        return this.value;
    }
}
