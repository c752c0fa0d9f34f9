/*
 * Reads assessment-form records by primary key or by filter through one helper bound to the form
 * entity. A null or zero key returns null without a load.
 */
package kd.opmc.epa.business.domain.assessform.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核表（epa_assessform）实体服务
 */
public class AssessFormEntityService {

    /** 考核表 */
    public static final String ENTITY_ASSESS_FORM = "epa_assessform";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_ASSESS_FORM);

    /**
     * 按主键加载考核表（含区域配置分录、评分体系、绩效等级等引用），不存在时返回 null
     */
    public DynamicObject queryAssessFormByPk(Long assessFormId) {
        // Zero is treated as unset, the same as null.
        if (assessFormId == null || assessFormId == 0L) {
            return null;
        }
        return this.serviceHelper.loadSingle(assessFormId);
    }

    public DynamicObject queryOne(long assessFormId) {
        // The long is boxed and goes through the same zero check.
        return this.queryAssessFormByPk(assessFormId);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return this.serviceHelper.queryOne(selectProperties, filters);
    }
}
