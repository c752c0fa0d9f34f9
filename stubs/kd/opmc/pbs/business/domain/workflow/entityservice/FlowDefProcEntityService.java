// Stand-in for the performance base services' store access to workflow process definitions.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefStore;

/**
 * Reads and writes pbs_flowdefproc rows: one process (main or matrix) of a workflow. Its nodes are
 * pbs_flowdefnode rows; "nodeentry" on the process mirrors them in entry order.
 */
public class FlowDefProcEntityService extends HRBaseServiceHelper {
    public FlowDefProcEntityService() {
        super("pbs_flowdefproc");
    }

    /**
     * Saves the processes and the nodes their "nodeentry" holds. A node that belongs to another
     * process (a copy) is saved as a new node with that node as "sourcenodeid", roles copied.
     */
    @Override
    public Object[] save(DynamicObject[] procs) {
        return FlowDefStore.saveProcs(procs);
    }
}
