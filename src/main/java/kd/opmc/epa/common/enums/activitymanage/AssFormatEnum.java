package kd.opmc.epa.common.enums.activitymanage;

/**
 * The assessment format of an activity: its assessment form's score calculation way, so the codes
 * are those of ScoreCalcWayEnum.
 */
public enum AssFormatEnum {
    /**
     * Weighted scores (ScoreCalcWayEnum.WEIGHT).
     */
    WEIGHTING("1"),
    /**
     * Added scores (ScoreCalcWayEnum.SUM).
     */
    ADD_NEWER("2"),
    /**
     * Average weights (ScoreCalcWayEnum.AVG_WEIGHT).
     */
    AVG_WEIGHT("3");

    private final String code;

    AssFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
