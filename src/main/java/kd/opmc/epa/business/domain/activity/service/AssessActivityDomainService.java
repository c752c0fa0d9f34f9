/*
 * Reads and writes activity-related data through the activity entity service and per-call HR data
 * helpers. Workflow lookup falls back to a freshly generated empty workflow object, so callers get
 * a non-null result even for an unknown activity. Copying an assessment form loads the source,
 * clones its fields and entry rows into a new object, stamps the source form and activity on it,
 * and saves it. The only shared state is the activity entity service instance.
 */
package kd.opmc.epa.business.domain.activity.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;

/**
 * 考核活动领域服务
 */
public class AssessActivityDomainService {

    /** 绩效档案 */
    private static final String ENTITY_PERFFILE = "pmd_perffile";

    private final AssessActivityEntityService activityEntityService = new AssessActivityEntityService();

    public DynamicObject loadSingle(Long activityId) {
        return this.activityEntityService.queryOne(activityId);
    }

    /**
     * 考核活动的绩效流程（活动未设置时取执行计划的），没有时为空的绩效流程
     */
    public DynamicObject queryPerfWorkFlow(Long activityId) {
        DynamicObject activity = this.activityEntityService.queryOne(activityId);
        // A missing activity skips the workflow lookup, so the empty-object fallback below still
        // applies.
        DynamicObject perfWorkFlow = activity == null ? null : this.activityEntityService.loadPerfWorkFlow(activity);
        return perfWorkFlow != null ? perfWorkFlow
                : new HRBaseServiceHelper("epa_perfworkflow").generateEmptyDynamicObject();
    }

    /**
     * 考核活动绩效流程中顺序最大的显示节点，没有时为 0
     */
    public Long getMaxNodeIdByActivity(Long activityId) {
        List<DynamicObject> nodeEntries = this.activityEntityService.getShowNodeEntries(activityId);
        // Takes the last entry as the largest, which relies on getShowNodeEntries returning
        // entries in ascending order; e.g. three shown nodes give the third one's node id.
        return nodeEntries.isEmpty() ? 0L : nodeEntries.get(nodeEntries.size() - 1).getLong("node.id");
    }

    public DynamicObject[] getPerffileListByIds(List<Long> perffileIds) {
        return new HRBaseServiceHelper(ENTITY_PERFFILE)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", perffileIds)});
    }

    /**
     * 为考核活动复制一份考核表（含分录），复制的考核表记下来源考核表和所属考核活动
     */
    public DynamicObject copyAssessForm(Long assessFormId, Long activityId) {
        HRBaseServiceHelper assessFormHelper = new HRBaseServiceHelper("epa_assessform");
        DynamicObject source = assessFormHelper.loadSingle(assessFormId);
        DynamicObject copy = assessFormHelper.generateEmptyDynamicObject();
        // When the source form does not exist, an empty form is still saved, carrying only the
        // source form id and the activity.
        if (source != null) {
            this.copyValues(source, copy);
        }
        copy.set("sourceassessform", assessFormId);
        copy.set("activity", activityId);
        assessFormHelper.saveOne(copy);
        return copy;
    }

    /**
     * 复制除 id 外的值，分录逐行复制成新行
     */
    private void copyValues(DynamicObject source, DynamicObject target) {
        source.values().forEach((key, value) -> {
            // Skipping id keeps the source's key out of the copy, and the recursion below applies
            // the same rule to every copied entry row.
            if ("id".equals(key)) {
                return;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(key);
                for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                    // Each source row becomes a new target row through recursion, so nested entry
                    // collections are copied at every depth.
                    this.copyValues(sourceRow, targetRows.addNew());
                }
            } else {
                target.set(key, value);
            }
        });
    }

    /**
     * 评估对象的节点记录，按评估对象分组
     */
    public Map<Long, List<DynamicObject>> queryActRecordByActId(List<Long> actEvalObjIds) {
        DynamicObject[] records = new ActivityObjRecordEntityService()
                .query(new QFilter[]{new QFilter("actevalobj", "in", actEvalObjIds)});
        // Records with the same evaluation object id land in one list; ids that have no records
        // get no key at all.
        return Arrays.stream(records).collect(Collectors.groupingBy(record -> record.getLong("actevalobj.id")));
    }
}
