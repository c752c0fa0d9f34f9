package kd.opmc.epa.common.enums.activitymanage;

import java.util.Arrays;
import java.util.Objects;

/**
 * The workflow types ("workflowtype") of an assessment workflow and the assessment node
 * ("passnode") that each type runs.
 */
public enum AssessNodeWorkFlowTypeEnum {
    TARGET_FORMULATE("1", 1L),
    EVALUATE("2", 4L),
    INTERVIEW("3", 7L);

    private final String workFlowType;
    private final Long nodeId;

    AssessNodeWorkFlowTypeEnum(String workFlowType, Long nodeId) {
        this.workFlowType = workFlowType;
        this.nodeId = nodeId;
    }

    /**
     * The node of a workflow type, or null for an unknown type.
     */
    public static Long getNodeIdByWorkFlowType(String workFlowType) {
        return Arrays.stream(values()).filter(e -> Objects.equals(e.workFlowType, workFlowType))
                .map(e -> e.nodeId).findFirst().orElse(null);
    }
}
