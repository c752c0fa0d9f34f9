// Stand-in for the performance base services' store access to running workflow tasks (pbs_flowrutask).
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Reads and writes pbs_flowrutask rows (see FlowRuEngine). */
public class FlowRuTaskEntityService extends HRBaseServiceHelper {
    public FlowRuTaskEntityService() {
        super("pbs_flowrutask");
    }

    public DynamicObject[] queryTaskByPks(List<Long> taskIds) {
        return this.query("id", new QFilter[]{new QFilter("id", "in", taskIds)}, "id");
    }
}
