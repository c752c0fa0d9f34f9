// Stand-in for the platform's workflow execution handed to a workflow plug-in: the bill, its approvers and task.
package kd.bos.workflow.api;

import java.util.List;

/**
 * Holds a bill's entity number, business key, approver ids and current task, each returned as
 * given.
 */
public class AgentExecution {
    private final String entityNumber;
    private final String businessKey;
    private final List<Long> currentApprover;
    private final AgentTask currentTask;

    public AgentExecution(String entityNumber, String businessKey, List<Long> currentApprover, AgentTask currentTask) {
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
        this.currentApprover = currentApprover;
        this.currentTask = currentTask;
    }

    public String getEntityNumber() {
        return this.entityNumber;
    }

    public String getBusinessKey() {
        return this.businessKey;
    }

    public List<Long> getCurrentApprover() {
        return this.currentApprover;
    }

    public AgentTask getCurrentTask() {
        return this.currentTask;
    }
}
