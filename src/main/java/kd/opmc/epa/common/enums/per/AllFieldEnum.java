package kd.opmc.epa.common.enums.per;

/**
 * Area fields ("areafieldid") whose modify and required settings the permission pages link.
 */
public enum AllFieldEnum {
    /**
     * Evaluation mode of a normal indicator.
     */
    NORAML_EVALMODE(1539763738477875200L),
    /**
     * Weight of a normal indicator, the weight field of the assessment form page.
     */
    NORAML_WEIGHT(1539295507585707008L),
    /**
     * Score of a normal indicator, the score field of the assessment form page.
     */
    NORAML_INDICATOR_SCORE(1539747497394589696L),
    /**
     * Name of a normal indicator.
     */
    NORAML_NAME(1539295507585707009L),
    /**
     * Evaluation type of a normal indicator.
     */
    NORAML_EVALUATION_TYPE(1539295507585707010L),
    /**
     * Evaluation type of a plus/minus indicator.
     */
    PLUS_MINUS_EVALUATION_TYPE(1539870165678709760L),
    /**
     * Overall score of the summary area.
     */
    SUM_OSE(1539882436073115648L);

    private final Long value;

    AllFieldEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return this.value;
    }
}
