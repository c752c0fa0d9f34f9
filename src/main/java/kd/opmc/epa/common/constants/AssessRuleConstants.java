package kd.opmc.epa.common.constants;

/**
 * Primary keys of the preset area registrations ("areareg") that an assessment form's area entries
 * point to. The ids are small so that the plug-ins' boxed {@code ==} comparisons hold.
 */
public interface AssessRuleConstants {
    /**
     * Normal indicator area.
     */
    Long NORM_INDCTR_AREA_PK = 2L;
    /**
     * Plus/minus score area.
     */
    Long PLUS_MINUS_AREA_PK = 3L;
    /**
     * Attach area.
     */
    Long ATTACH_AREA_PK = 4L;
    /**
     * Summary area.
     */
    Long SUM_AREA_PK = 5L;
    /**
     * Custom area.
     */
    Long CUSTOM_AREA_PK = 6L;
}
