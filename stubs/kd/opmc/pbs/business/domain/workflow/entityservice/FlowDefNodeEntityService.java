// Stand-in for the performance base services' store access to workflow node definitions.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads and writes pbs_flowdefnode rows: a node of a process definition ("defproc"), its type
 * ("nodetype"), position ("entryseq"), weight and the configuration the node editor sets.
 */
public class FlowDefNodeEntityService extends HRBaseServiceHelper {
    public FlowDefNodeEntityService() {
        super("pbs_flowdefnode");
    }

    public DynamicObject getFlowDefNode(Long nodeId) {
        return this.loadSingle(nodeId);
    }

    public DynamicObject[] getFlowDefNode(List<Long> nodeIds) {
        return this.query("id", new QFilter[]{new QFilter("id", "in", nodeIds)}, "entryseq,id");
    }

    public DynamicObject[] batchGetFlowDefNode(List<Long> nodeIds) {
        return this.getFlowDefNode(nodeIds);
    }
}
