/*
 * Loads one employee-info-area configuration by primary key through a helper bound to
 * epa_empinfoconf.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 员工信息区配置（epa_empinfoconf）实体服务
 */
public class EmpInfoConfigEntityService {

    /** 员工信息区配置 */
    public static final String ENTITY_EMP_INFO_CONF = "epa_empinfoconf";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_EMP_INFO_CONF);

    /**
     * 按主键加载员工信息区配置（含字段分录 entryentity），不存在时返回 null
     */
    public DynamicObject queryOne(long empInfoConfId) {
        // An id of 0 stands for no configuration and returns null without querying; any other id
        // goes straight to loadSingle.
        return empInfoConfId == 0L ? null : this.serviceHelper.loadSingle(empInfoConfId);
    }
}
