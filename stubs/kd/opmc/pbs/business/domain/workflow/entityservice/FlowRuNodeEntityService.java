// Stand-in for the performance base services' store access to running workflow nodes (pbs_flowrunode).
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Reads and writes pbs_flowrunode rows (see FlowRuEngine). */
public class FlowRuNodeEntityService extends HRBaseServiceHelper {
    public FlowRuNodeEntityService() {
        super("pbs_flowrunode");
    }
}
