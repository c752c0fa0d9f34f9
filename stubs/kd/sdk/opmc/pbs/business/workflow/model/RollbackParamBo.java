// Stand-in for the performance base services' SDK request to roll a workflow task back.
package kd.sdk.opmc.pbs.business.workflow.model;

import java.util.List;

/**
 * Rolls back one task (or, with mergeTask, a set of merged tasks) of a running process node:
 * rollbackType "2" sends it back to the previous node; reason is the handler's opinion.
 */
public class RollbackParamBo {
    private Long ruProcId;
    private Long ruNodeId;
    private Long ruTaskId;
    private String rollbackType;
    private boolean mergeTask;
    private List<Long> mergeTaskIds;
    private String reason;

    public Long getRuProcId() {
        return this.ruProcId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public Long getRuNodeId() {
        return this.ruNodeId;
    }

    public void setRuNodeId(Long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public Long getRuTaskId() {
        return this.ruTaskId;
    }

    public void setRuTaskId(Long ruTaskId) {
        this.ruTaskId = ruTaskId;
    }

    public String getRollbackType() {
        return this.rollbackType;
    }

    public void setRollbackType(String rollbackType) {
        this.rollbackType = rollbackType;
    }

    public boolean isMergeTask() {
        return this.mergeTask;
    }

    public void setMergeTask(boolean mergeTask) {
        this.mergeTask = mergeTask;
    }

    public List<Long> getMergeTaskIds() {
        return this.mergeTaskIds;
    }

    public void setMergeTaskIds(List<Long> mergeTaskIds) {
        this.mergeTaskIds = mergeTaskIds;
    }

    public String getReason() {
        return this.reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
