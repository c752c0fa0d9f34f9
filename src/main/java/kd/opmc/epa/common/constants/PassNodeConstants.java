package kd.opmc.epa.common.constants;

/**
 * Ids of the preset assessment nodes ("passnode") of a performance workflow, in flow order.
 */
public interface PassNodeConstants {
    /**
     * Target formulation (setting indicators).
     */
    Long SET_INDICATOR = 1L;
    /**
     * Performance evaluation.
     */
    Long EVALUATE_PERF = 4L;
    /**
     * Performance summary.
     */
    Long SUMMARY_PERFORMANCE = 5L;
    /**
     * Performance calibration.
     */
    Long CARLIBRATE_PERFORMANCE = 6L;
    /**
     * Performance interview.
     */
    Long INTERVIEW_PERFORMANCE = 7L;
    /**
     * Result confirmation.
     */
    Long CONFIRM_PERFRESULT = 8L;
    /**
     * The step after the last node, when the evaluation is complete; not a node of the flow.
     */
    Long EVALUATION_COMPLETED = 9L;
}
