package kd.opmc.epa.common.enums.assessrule;

/**
 * How the area scores of an assessment form are bounded ("areascorectrl").
 */
public enum AreaScoreCtrlEnum {
    AREA_SCORE_EQ_100("1");

    private final String value;

    AreaScoreCtrlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
