package kd.opmc.epa.common.enums.assessrule;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;

/**
 * How an assessment form calculates its total score ("scorecalcway").
 */
public enum ScoreCalcWayEnum {
    WEIGHT("1", "加权计算"),
    SUM("2", "累加计算"),
    AVG_WEIGHT("3", "平均加权计算");

    private final String value;
    private final String text;

    ScoreCalcWayEnum(String value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * The way of a value, or null for an unset or unknown value.
     */
    public static ScoreCalcWayEnum getScoreCalcWay(String value) {
        return Arrays.stream(values()).filter(e -> Objects.equals(e.value, value)).findFirst().orElse(null);
    }

    public String getValue() {
        return this.value;
    }

    public String getText() {
        return ResManager.loadKDString(this.text, "ScoreCalcWayEnum_" + this.name(), "opmc-epa-common");
    }
}
