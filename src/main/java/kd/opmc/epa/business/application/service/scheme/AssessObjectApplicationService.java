/*
 * Reads and saves assessment objects for an assessment scheme. The main path turns input rows into
 * objects: it reuses the object already recorded for a performance file in the scheme, or builds a
 * new one. Then all objects are saved together.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核对象（epa_assessobject）应用服务：考核方案（scheme）中的绩效档案（perfile）、员工、考核组（assgroup）与考核责任人（resperson）
 */
public class AssessObjectApplicationService {

    /** 考核对象 */
    private static final String ENTITY_ASSESS_OBJECT = "epa_assessobject";

    /** 绩效档案 */
    private static final String ENTITY_PERFFILE = "pmd_perffile";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_ASSESS_OBJECT);

    public DynamicObject[] loadDynamicObjectArrayByIds(Object[] ids) {
        return this.serviceHelper.loadDynamicObjectArray(ids);
    }

    public DynamicObject[] queryListByIds(List<Long> ids) {
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 考核对象（不论状态）
     */
    public DynamicObject[] queryAllObjByIds(List<Long> ids) {
        // Behaves exactly like queryListByIds, because no status filter is applied.
        return this.queryListByIds(ids);
    }

    public void save(DynamicObject[] assessObjects) {
        this.serviceHelper.save(assessObjects);
    }

    public DynamicObject[] getPerffileListByIds(List<Long> perffileIds) {
        return new HRBaseServiceHelper(ENTITY_PERFFILE)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", perffileIds)});
    }

    /**
     * 把录入的评估对象（绩效档案 perffile、考核组 group、考核责任人 resperson）记为考核方案的考核对象：
     * 方案中已有该档案时更新其考核组，否则新增
     */
    public void saveAssessObjectWithInput(Long schemeId, DynamicObjectCollection inputRows, DynamicObject activity) {
        // Input rows map one to one onto objects, in input order.
        List<DynamicObject> assessObjects = new ArrayList<>(inputRows.size());
        for (DynamicObject row : inputRows) {
            long perffileId = row.getLong("perffile.id");
            // The existing object is looked up separately for each row, by scheme and performance
            // file.
            DynamicObject[] exists = this.serviceHelper.loadDynamicObjectArray(new QFilter[]{
                    new QFilter("scheme", "=", schemeId), new QFilter("perfile", "=", perffileId)});
            // If the scheme somehow holds more than one object for the file, only the first is
            // updated.
            DynamicObject assessObject = exists.length > 0 ? exists[0] : this.serviceHelper.generateEmptyDynamicObject();
            // Only new objects get scheme, file, employee and activity. Existing ones keep the
            // values they have.
            if (exists.length == 0) {
                DynamicObject perffile = new HRBaseServiceHelper(ENTITY_PERFFILE).loadSingle(perffileId);
                assessObject.set("scheme", schemeId);
                // When the file cannot be loaded, its raw id is stored and the employee is left
                // empty.
                assessObject.set("perfile", perffile == null ? perffileId : perffile);
                assessObject.set("employee", perffile == null ? null : perffile.get("employee"));
                // The activity is read only for new objects, so it must be non-null whenever a row
                // adds a file not yet in the scheme.
                assessObject.set("activity", activity.getPkValue());
            }
            // The group is always overwritten from the input, including on existing objects.
            assessObject.set("assgroup", row.getLong("group.id"));
            // A null responsible person in the input keeps the current value instead of clearing
            // it.
            if (row.get("resperson") != null) {
                assessObject.set("resperson", row.get("resperson"));
            }
            assessObjects.add(assessObject);
        }
        // Nothing is saved until every row is processed. Two input rows for the same new file each
        // build their own object, because neither exists in storage yet.
        this.serviceHelper.save(assessObjects.toArray(new DynamicObject[0]));
    }
}
