/*
 * Creates, saves, queries and deletes execution plans, which link a scheme to an assessment scope
 * and time tag. It also resolves a plan's assessment form.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 执行计划（epa_executescheme）应用服务：考核方案（scheme）在某考核范围（assessscope）、时间标签（timetag）上的执行计划，
 * 带出考核表（assessform）与绩效流程（perfworkflow）
 */
public class ExecuteSchemeApplicationService {

    /** 执行计划 */
    private static final String ENTITY_EXECUTE_SCHEME = "epa_executescheme";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_EXECUTE_SCHEME);

    public DynamicObject generateEmpty() {
        return this.serviceHelper.generateEmptyDynamicObject();
    }

    public void batchSave(DynamicObjectCollection executeSchemes) {
        // The collection is converted to an array so that every plan is saved in one call.
        this.serviceHelper.save(executeSchemes.toArray(new DynamicObject[0]));
    }

    public int count(QFilter[] filters) {
        return this.serviceHelper.count(filters);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return this.serviceHelper.query(selectProperties, filters, orderBy);
    }

    public DynamicObject queryOne(String selectProperties, Long executeSchemeId) {
        return this.serviceHelper.queryOne(selectProperties, executeSchemeId);
    }

    /**
     * 考核方案的执行计划，orderBy 为空时按存储顺序
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId, String orderBy) {
        // Only the listed plan fields are read, which includes references to the form and
        // workflow.
        return this.serviceHelper.query("id,name,number,scheme,timetag,assessscope,objectscope,assessform,perfworkflow",
                new QFilter[]{new QFilter("scheme", "=", schemeId)}, orderBy);
    }

    /**
     * 执行计划的考核表，没有时为 null
     */
    public DynamicObject queryAssessForm(long executeSchemeId) {
        DynamicObject executeScheme = this.serviceHelper.loadSingle(executeSchemeId);
        // A missing plan and a plan without a form both give 0, so the form lookup is skipped.
        long assessFormId = executeScheme == null ? 0L : executeScheme.getLong("assessform.id");
        return assessFormId == 0L ? null : new HRBaseServiceHelper("epa_assessform").loadSingle(assessFormId);
    }

    public void deleteById(Long executeSchemeId) {
        // Deletes through a filter on the primary key, so deleting an id that no longer exists has
        // no effect.
        this.serviceHelper.deleteByFilter(new QFilter[]{new QFilter("id", "=", executeSchemeId)});
    }
}
