/*
 * Reads execute-scheme records through one HR helper bound to the epa_executescheme entity. One
 * lookup also copies the linked assess form's id into a flat assessform_id property.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 执行计划（epa_executescheme）实体服务
 */
public class ExecuteSchemeEntityService {

    /** 执行计划 */
    public static final String ENTITY_EXECUTE_SCHEME = "epa_executescheme";

    /**
     * One helper per service instance, bound to the execute-scheme entity, which every query here
     * goes through.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_EXECUTE_SCHEME);

    /**
     * 查询执行计划，考核表 id 另以 assessform_id 给出
     */
    public DynamicObject queryOne(Object executeSchemeId) {
        // loadSingle returns null when no record matches, and that null is passed back to the
        // caller unchanged.
        DynamicObject executeScheme = this.serviceHelper.loadSingle(executeSchemeId);
        if (executeScheme != null) {
            // Copies the nested assessform.id into the top-level assessform_id property so callers
            // can read it directly. This happens only on this lookup path.
            executeScheme.set("assessform_id", executeScheme.getLong("assessform.id"));
        }
        return executeScheme;
    }

    /**
     * Plain load by id, with no assessform_id copy. Callers that read that property must use
     * queryOne instead.
     */
    public DynamicObject queryExecuteSchemeById(long executeSchemeId) {
        return this.serviceHelper.loadSingle(executeSchemeId);
    }

    public DynamicObject[] queryListBySchemeId(long schemeId) {
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }
}
