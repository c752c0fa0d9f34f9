// Stand-in for the performance base services' upkeep of running processes when evaluation objects change.
package kd.opmc.pbs.business.domain.workflow.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.SaveServiceHelper;

/** Keeps a running process's copy of its evaluation object's responsible persons ("resperson"). */
public class ProcessInfoDomainService {
    /** Copies each object's responsible persons to its formulation and evaluation processes. */
    public void updateEvalObjProcInfo(DynamicObject[] evalObjs) {
        for (DynamicObject evalObj : evalObjs) {
            for (String procField : new String[]{"formulateflowins", "evalflowins"}) {
                DynamicObject proc = FlowRuEngine.row(FlowRuEngine.PROC, evalObj.getLong(procField + ".id"));
                if (proc == null) {
                    continue;
                }
                DynamicObjectCollection persons = proc.getDynamicObjectCollection("resperson");
                persons.clear();
                for (DynamicObject person : evalObj.getDynamicObjectCollection("resperson")) {
                    persons.addNew().set("fbasedataid", person.get("fbasedataid"));
                }
                SaveServiceHelper.save(new DynamicObject[]{proc});
            }
        }
    }
}
