// Stand-in for the performance base services' domain service for workflow process definitions.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Reads process definitions with their nodes. */
public class FlowDefProcDomainService {
    /** The processes of those ids with "nodeentry" holding their current nodes. */
    public DynamicObject[] getFlowDefProc(List<Long> procIds) {
        DynamicObject[] procs = BusinessDataServiceHelper.load(FlowDefStore.PROC, "id",
                new QFilter[]{new QFilter("id", "in", procIds)});
        for (DynamicObject proc : procs) {
            DynamicObjectCollection entry = proc.getDynamicObjectCollection("nodeentry");
            entry.clear();
            for (DynamicObject node : FlowDefStore.nodesOf(proc.getLong("id"))) {
                DynamicObject row = entry.addNew();
                node.values().forEach(row::set);
            }
        }
        return procs;
    }

    /** Every node of the workflow's processes, process by process in entry order. */
    public DynamicObjectCollection getAllNodeDefByWorkflowId(long workflowId) {
        DynamicObjectCollection nodes = new DynamicObjectCollection();
        DynamicObject workflow = BusinessDataServiceHelper.loadSingle(workflowId, "pbs_workflow");
        if (workflow != null) {
            for (DynamicObject entry : workflow.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject node : FlowDefStore.nodesOf(entry.getLong("flowdefproc.id"))) {
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }
}
