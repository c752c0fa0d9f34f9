// Stand-in for the performance base services' time tags (the periods of an assessment cycle type).
package kd.opmc.pbs.business.application.service.timetag;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.timetag.entityservice.TimeTagEntityService;

/** Time tags are rows of pbs_timetag {number, name, simplename ("Y", "H1", "Q3", "M12"), cycletype}. */
public class TimeTagApplicationService {
    private final TimeTagEntityService entityService = new TimeTagEntityService();

    public DynamicObject[] queryListByCycleType(Long cycleTypeId) {
        return this.entityService.queryListByCycleType(cycleTypeId);
    }

    /** The tag of the cycle type with that short name ("Q2"), or null. */
    public DynamicObject queryListByCycleTypeNName(Long cycleTypeId, String simpleName) {
        return this.entityService.queryOne("id,number,name,simplename", new QFilter[]{
            new QFilter("cycletype", "=", cycleTypeId).and("simplename", "=", simpleName)});
    }
}
