// Stand-in for the performance base services' running role of a workflow node.
package kd.opmc.pbs.business.domain.workflow.model;

import kd.bos.dataentity.entity.DynamicObject;

/** A running role (pbs_flowrurole row) of a running node. */
public class FlowRuRoleBo {
    private final DynamicObject flowRuRole;

    public FlowRuRoleBo(DynamicObject flowRuRole) {
        this.flowRuRole = flowRuRole;
    }

    public DynamicObject getFlowRuRole() {
        return this.flowRuRole;
    }
}
