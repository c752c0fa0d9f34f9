/*
 * Reads, counts and deletes assessment scopes, which belong to an assessment scheme.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核范围（epa_objectscope）应用服务：考核范围属于考核方案（scheme）
 */
public class ObjectScopeApplicationService {

    /** 考核范围 */
    private static final String ENTITY_OBJECT_SCOPE = "epa_objectscope";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_OBJECT_SCOPE);

    public DynamicObject queryOne(Long scopeId) {
        return this.serviceHelper.loadSingle(scopeId);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    public int queryCountBySchemeId(Long schemeId) {
        // Counts in the database without loading the scopes.
        return this.serviceHelper.count(new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    public void deleteById(Long scopeId) {
        // Deletes through a filter on the primary key. Groups under the scope are not touched
        // here.
        this.serviceHelper.deleteByFilter(new QFilter[]{new QFilter("id", "=", scopeId)});
    }
}
