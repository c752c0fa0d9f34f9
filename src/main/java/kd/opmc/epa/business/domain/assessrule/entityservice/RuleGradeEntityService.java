/*
 * Loads rule-grade records of hbss_rulegrade, one by id or several by an id array, through one
 * shared helper bound to that entity.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 规则等级（hbss_rulegrade）实体服务
 */
public class RuleGradeEntityService {

    /** 规则等级 */
    public static final String ENTITY_RULE_GRADE = "hbss_rulegrade";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_RULE_GRADE);

    public DynamicObject queryOne(long ruleGradeId) {
        return this.serviceHelper.loadSingle(ruleGradeId);
    }

    /**
     * Loads full objects for all the given ids in a single call, delegating unchanged to the
     * helper.
     */
    public DynamicObject[] loadDynamicObjectArray(Long[] ruleGradeIds) {
        return this.serviceHelper.loadDynamicObjectArray(ruleGradeIds);
    }
}
