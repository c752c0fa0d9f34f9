// Stand-in for the performance base services' running workflow process with its nodes.
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

/** A running process (pbs_flowruproc row) with its running nodes in node order (index 1 first). */
public class WorkflowRuProcBo {
    private final List<FlowRuNodeBo> flowRuNodeBoList;

    public WorkflowRuProcBo(List<FlowRuNodeBo> flowRuNodeBoList) {
        this.flowRuNodeBoList = flowRuNodeBoList;
    }

    public List<FlowRuNodeBo> getFlowRuNodeBoList() {
        return this.flowRuNodeBoList;
    }
}
