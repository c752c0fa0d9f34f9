// Stand-in for the performance base services' store access to time tags (pbs_timetag).
package kd.opmc.pbs.business.domain.timetag.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Reads and writes pbs_timetag rows. */
public class TimeTagEntityService extends HRBaseServiceHelper {
    public TimeTagEntityService() {
        super("pbs_timetag");
    }

    /** The tags of a cycle type in period order (by number, e.g. "102010_S" before "102020_S"). */
    public DynamicObject[] queryListByCycleType(long cycleTypeId) {
        return this.query("id,number,name,simplename", new QFilter[]{new QFilter("cycletype", "=", cycleTypeId)},
                "number,id");
    }
}
