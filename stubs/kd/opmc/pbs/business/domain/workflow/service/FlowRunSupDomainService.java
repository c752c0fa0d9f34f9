// Stand-in for the performance base services' domain service reading running processes with their nodes.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;

/** Running processes with their nodes and roles. */
public class FlowRunSupDomainService {
    /** The process's running nodes in index order, each with its definition and roles. */
    public WorkflowRuProcBo getRuProcInstance(Long procId) {
        List<FlowRuNodeBo> nodes = new ArrayList<>();
        for (DynamicObject node : FlowRuEngine.nodesOf(procId)) {
            nodes.add(this.getRuNodeInstance(node.getLong("id")));
        }
        return new WorkflowRuProcBo(nodes);
    }

    /** The running node with its definition and roles; null when there is no such node. */
    public FlowRuNodeBo getRuNodeInstance(long nodeId) {
        DynamicObject node = FlowRuEngine.row(FlowRuEngine.NODE, nodeId);
        if (node == null) {
            return null;
        }
        DynamicObject defNode = BusinessDataServiceHelper.loadSingle(node.getLong("flownodedef.id"), "pbs_flowdefnode");
        List<FlowRuRoleBo> roles = new ArrayList<>();
        for (DynamicObject role : FlowRuEngine.rows(FlowRuEngine.ROLE, new QFilter("flowrunode", "=", nodeId))) {
            roles.add(new FlowRuRoleBo(role));
        }
        return new FlowRuNodeBo(defNode, roles);
    }

    /** Whether the task's node is the first node (index 1) of its process. */
    public boolean queryIsFirstNode(Long taskId) {
        DynamicObject task = FlowRuEngine.row(FlowRuEngine.TASK, taskId);
        DynamicObject node = task == null ? null : FlowRuEngine.row(FlowRuEngine.NODE, task.getLong("flowrunode.id"));
        return node != null && node.getInt("index") <= 1;
    }
}
