/*
 * Loads calibration activities by primary key through a single entity helper held by each
 * instance.
 */
package kd.opmc.epa.business.application.service.calibration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 校准活动（epa_calibactivity）应用服务
 */
public class CalibActivityApplicationService {

    /** 校准活动 */
    public static final String ENTITY_CALIB_ACTIVITY = "epa_calibactivity";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_CALIB_ACTIVITY);

    /**
     * 按 id 查询校准活动，不存在时为 null
     */
    public DynamicObject queryCalibActivityByPkValue(Long calibActivityId) {
        // A null id returns null without any query.
        return calibActivityId == null ? null : this.serviceHelper.loadSingle(calibActivityId);
    }
}
