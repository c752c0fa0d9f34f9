// Stand-in for the performance base services' store access to performance sub-workflows (pbs_workflow).
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads and writes pbs_workflow rows: name, "workflowtype" ("1" indicators, "2" evaluation, "3"
 * interview), "entryentity" rows naming its processes ("flowdefproc"), "publishstatus" ("10"
 * saved, "20" published), "enable", and the version fields "masterid" and "hisversion".
 */
public class WorkFlowEntityService extends HRBaseServiceHelper {
    public WorkFlowEntityService() {
        super("pbs_workflow");
    }
}
