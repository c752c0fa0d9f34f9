// Stand-in for the performance base services' store access to running workflow processes (pbs_flowruproc).
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Reads and writes pbs_flowruproc rows (see FlowRuEngine). */
public class FlowRuProcEntityService extends HRBaseServiceHelper {
    public FlowRuProcEntityService() {
        super("pbs_flowruproc");
    }

    public DynamicObject[] loadRuProcByIds(List<Long> procIds) {
        return this.queryProcByPkIds(procIds);
    }

    public DynamicObject[] queryProcByPkIds(List<Long> procIds) {
        return this.query("id", new QFilter[]{new QFilter("id", "in", procIds)}, "id");
    }
}
