// Stand-in for the performance base services' running node of a workflow process.
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** A running node (pbs_flowrunode row): the node definition it runs and its running roles. */
public class FlowRuNodeBo {
    private final DynamicObject flowDefNode;
    private final List<FlowRuRoleBo> flowRuRoleBoList;

    public FlowRuNodeBo(DynamicObject flowDefNode, List<FlowRuRoleBo> flowRuRoleBoList) {
        this.flowDefNode = flowDefNode;
        this.flowRuRoleBoList = flowRuRoleBoList;
    }

    public DynamicObject getFlowDefNode() {
        return this.flowDefNode;
    }

    public List<FlowRuRoleBo> getFlowRuRoleBoList() {
        return this.flowRuRoleBoList;
    }
}
