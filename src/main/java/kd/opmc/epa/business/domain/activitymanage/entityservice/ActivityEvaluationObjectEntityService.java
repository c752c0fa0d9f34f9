/*
 * Thin access layer for activity evaluation-object records: every method delegates to one HR data
 * helper bound to that entity, adding only a filter for an id list or an activity. Methods that
 * take a comma-separated field list return only those properties, while the load methods return
 * full objects. The save method writes the given array back through the same helper.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核活动评估对象（epa_actevalobj）实体服务
 */
public class ActivityEvaluationObjectEntityService {

    /** 评估对象 */
    public static final String ENTITY_ACTEVALOBJ = "epa_actevalobj";

    /**
     * Bound to the evaluation-object entity once per service instance and shared by every method.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_ACTEVALOBJ);

    public int count(QFilter[] filters) {
        return this.serviceHelper.count(filters);
    }

    public boolean isExists(QFilter[] filters) {
        return this.serviceHelper.isExists(filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return this.serviceHelper.loadDynamicObjectArray(pks);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return this.serviceHelper.loadDynamicObjectArray(filters);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return this.serviceHelper.query(selectProperties, filters);
    }

    public DynamicObject[] queryActivityEvaluationObjectById(String selectProperties, List<Long> ids) {
        // The id list is passed straight into the in filter, so an empty or null list is left to
        // the query layer to handle.
        return this.serviceHelper.query(selectProperties, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 考核活动的评估对象
     */
    public DynamicObject[] queryActivityEvaluationObjectActivityId(String selectProperties, Long activityId) {
        return this.serviceHelper.query(selectProperties, new QFilter[]{new QFilter("activity", "=", activityId)});
    }

    /**
     * 考核活动的评估对象（整行）
     */
    public DynamicObject[] queryEvaObjByActivityId(long activityId) {
        // Uses the same activity filter as the method above but loads whole objects instead of
        // selected fields.
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("activity", "=", activityId)});
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return this.serviceHelper.queryOne(selectProperties, filters);
    }

    public DynamicObject queryOne(String selectProperties, long id) {
        return this.serviceHelper.queryOne(selectProperties, id);
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter filter) {
        // Wraps the single filter in the array form the helper expects.
        return this.serviceHelper.queryOne(selectProperties, new QFilter[]{filter});
    }

    public DynamicObject loadSingle(Long id) {
        return this.serviceHelper.loadSingle(id);
    }

    public void save(DynamicObject[] evalObjs) {
        this.serviceHelper.save(evalObjs);
    }
}
