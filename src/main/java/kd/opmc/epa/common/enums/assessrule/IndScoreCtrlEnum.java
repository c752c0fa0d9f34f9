package kd.opmc.epa.common.enums.assessrule;

/**
 * How the indicator scores of an area are bounded ("indscorectrl").
 */
public enum IndScoreCtrlEnum {
    AREA_IND_SCORE_EQ_AREA_SCORE("1");

    private final String value;

    IndScoreCtrlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
