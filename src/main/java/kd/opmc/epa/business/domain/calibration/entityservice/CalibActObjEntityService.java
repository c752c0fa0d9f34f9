/*
 * Queries and saves calibration-activity objects of epa_calibactobj through one helper;
 * CalibGroupObjDomainService uses the query to find activity objects with the returned status.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 校准活动对象（epa_calibactobj）实体服务：校准活动 calibactivity 中的评估对象 actevalobj 及其状态 status
 */
public class CalibActObjEntityService {

    /** 校准活动对象 */
    public static final String ENTITY_CALIB_ACT_OBJ = "epa_calibactobj";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_CALIB_ACT_OBJ);

    /**
     * Only the listed properties, for example "id,status", are filled on the returned objects.
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return this.serviceHelper.query(selectProperties, filters);
    }

    public void save(DynamicObject[] calibActObjs) {
        this.serviceHelper.save(calibActObjs);
    }
}
