// Stand-in for the performance base services' node type ids: the preset rows of pbs_nodetype.
package kd.opmc.pbs.common.constants;

/**
 * Ids of the preset workflow node types (entity pbs_nodetype). The first digit of the small ids is
 * the workflow type they belong to: 1 indicator formulation, 2 evaluation, 3 interview, 4
 * calibration. EVALUATE_SCORE carries the id that the plug-ins compare against directly.
 */
public class NodeTypeConstants {
    public static final Long INDICATOR_FORMULATE = 1010L;
    public static final Long INDICATOR_AUDIT = 1020L;
    public static final Long INDICATOR_CONFIRM = 1030L;
    public static final Long EVALUATE_SCORE = 1732060830863766528L;
    public static final Long EVALUATE_AUDIT = 2020L;
    public static final Long BATCH_EVALUSUMSCORE = 2030L;
    public static final Long BATCH_ADJUSTSUMSCORE = 2040L;
    public static final Long INTERVIEW_WRITE = 3010L;
    public static final Long INTERVIEW_AUDIT = 3020L;
    public static final Long CALIBRATION_CALIBRATE = 4010L;
    public static final Long CALIBRATION_AUDIT = 4020L;

    private NodeTypeConstants() {
    }
}
