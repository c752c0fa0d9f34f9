package kd.opmc.epa.common.enums.activitymanage;

/**
 * Score and level fields of an evaluation object, by their abbreviations.
 */
public enum AssessScoreAbbrEnum {
    /**
     * Score of performance.
     */
    SOP("sop"),
    /**
     * Level of performance.
     */
    LOP("lop"),
    /**
     * Final score of performance.
     */
    FSOP("fsop"),
    /**
     * Final level of performance.
     */
    FLOP("flop"),
    /**
     * Confirmed final score of performance.
     */
    CFSOP("cfsop"),
    /**
     * Confirmed final level of performance.
     */
    CFLOP("cflop"),
    /**
     * Calibrated score of performance.
     */
    CSOP("csop"),
    /**
     * Summarised (multi-period) score of performance.
     */
    MPSOP("mpsop"),
    /**
     * Summarised (multi-period) level of performance.
     */
    MPLOP("mplop"),
    /**
     * Score of the zone (area).
     */
    SOZ("soz"),
    /**
     * Score of the indicator.
     */
    SOI("soi"),
    /**
     * Indicator evaluation score.
     */
    IES("ies");

    private final String code;

    AssessScoreAbbrEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
