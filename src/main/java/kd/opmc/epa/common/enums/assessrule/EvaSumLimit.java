package kd.opmc.epa.common.enums.assessrule;

/**
 * How the total score of an assessment form is limited ("evasumlimit"); an unset limit counts
 * as SUM_LIMIT.
 */
public enum EvaSumLimit {
    SUM_LIMIT("1"),
    APPOINT_SUM_LIMIT("2"),
    NOT_LIMIT("3"),
    WEIGHT_RATIO_LIMIT("4");

    private final String value;

    EvaSumLimit(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
