package kd.opmc.epa.common.enums.activitymanage;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;

/**
 * The status ("nodestatus") of an evaluation object at an assessment node ("assessnode"). Every
 * node counts "20" for in progress and "30" for done; the confirmation node has more statuses.
 * The label name is the key of the status in the node count maps.
 */
public enum AssessNodeStatusEnum {
    TARGET_FORMULATING(1L, "20", "formulating", "制定中", false),
    TARGET_FORMULATED(1L, "30", "formulated", "已制定", true),
    TO_BE_EVALUATED(4L, "10", "tobeevaluated", "待评估", false),
    EVALUATING(4L, "20", "evaluating", "评估中", false),
    EVALUATED(4L, "30", "evaluated", "已评估", true),
    MPING(5L, "20", "mping", "汇总中", false),
    MPED(5L, "30", "mped", "已汇总", true),
    CALIBRATING(6L, "20", "calibrating", "校准中", false),
    CALIBRATED(6L, "30", "calibrated", "已校准", true),
    INTERVIEWED(7L, "30", "interviewed", "已面谈", true),
    TO_BE_CONFIRMED(8L, "10", "tobeconfirmed", "待确认", false),
    CONFIRMING(8L, "20", "confirming", "确认中", false),
    CONFIRMED(8L, "30", "confirmed", "已确认", true),
    TO_BE_APPEAL(8L, "40", "tobeappeal", "不认同", false),
    APPEALING(8L, "50", "appealing", "申诉中", false),
    TERMINATE(8L, "60", "terminate", "已终止", false),
    END_CONFIRM(8L, "70", "endconfirm", "已结束确认", false);

    private final Long nodeId;
    private final String status;
    private final String labelName;
    private final String text;
    /**
     * Whether this status ends the node, so that the next node can take the object.
     */
    private final boolean nodeDone;

    AssessNodeStatusEnum(Long nodeId, String status, String labelName, String text, boolean nodeDone) {
        this.nodeId = nodeId;
        this.status = status;
        this.labelName = labelName;
        this.text = text;
        this.nodeDone = nodeDone;
    }

    /**
     * The status of a node, or null when the node has no such status.
     */
    public static AssessNodeStatusEnum getEnumByIdAndStatus(Long nodeId, String status) {
        return Arrays.stream(values()).filter(e -> Objects.equals(e.nodeId, nodeId)
                && Objects.equals(e.status, status)).findFirst().orElse(null);
    }

    /**
     * The status that ends a node, or null for an unknown node.
     */
    public static AssessNodeStatusEnum getLastNodeStatus(Long nodeId) {
        return Arrays.stream(values()).filter(e -> e.nodeDone && Objects.equals(e.nodeId, nodeId)).findFirst()
                .orElse(null);
    }

    public Long getNodeId() {
        return this.nodeId;
    }

    public String getStatus() {
        return this.status;
    }

    public String getLabelName() {
        return this.labelName;
    }

    public String getText() {
        return ResManager.loadKDString(this.text, "AssessNodeStatusEnum_" + this.name(), "opmc-epa-common");
    }
}
