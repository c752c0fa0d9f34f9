// Stand-in for the performance base services' store access to the role definitions of workflow nodes.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Reads and writes pbs_flowdefrole rows: a role of a node definition ("defnode"), in "roleseq" order. */
public class FlowDefRoleEntityService extends HRBaseServiceHelper {
    public FlowDefRoleEntityService() {
        super("pbs_flowdefrole");
    }

    public DynamicObject[] getDefRoleByDefNodeId(long defNodeId) {
        return this.getDefRoleByDefNodeIds(Collections.singletonList(defNodeId));
    }

    public DynamicObject[] getDefRoleByDefNodeIds(List<Long> defNodeIds) {
        return this.query("id", new QFilter[]{new QFilter("defnode", "in", defNodeIds)}, "roleseq,id");
    }
}
