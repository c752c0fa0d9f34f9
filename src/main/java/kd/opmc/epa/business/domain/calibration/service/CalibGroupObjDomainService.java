/*
 * Reads calibration-group objects and their calibration records, and writes raw results back onto
 * group objects. Most group-object reads pass through excludeReturned, which queries
 * epa_calibactobj for the linked activity objects in returned status and drops those objects;
 * getObjCountByGroup and updateCalibOCResult do not apply this filter. queryGroupObjsWithoutQuit
 * also drops objects whose evaluation object has exited the assessment activity.
 * queryLastProcessedCalibRecords keeps only records whose workflow task is processed and picks the
 * newest one per key. The two helper fields are bound to group objects and records; other entities
 * are read through services created on each call.
 */
package kd.opmc.epa.business.domain.calibration.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupObjOCResultBo;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 校准组对象（epa_calibgroupobj）领域服务：校准组 calibgroup 中的校准活动对象 calibactobj、评估对象 actevalobj
 * 及其原始结果（ocsop、oclop、ocsopscoresystem、ocsoplevel），以及这些对象的校准记录（epa_calibrecord）
 */
public class CalibGroupObjDomainService {

    /** 校准组对象 */
    public static final String ENTITY_CALIB_GROUP_OBJ = "epa_calibgroupobj";

    /** 校准记录 */
    public static final String ENTITY_CALIB_RECORD = "epa_calibrecord";

    /** 评估对象 */
    private static final String ENTITY_ACTEVALOBJ = "epa_actevalobj";

    private final HRBaseServiceHelper groupObjHelper = new HRBaseServiceHelper(ENTITY_CALIB_GROUP_OBJ);

    private final HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(ENTITY_CALIB_RECORD);

    /**
     * 各校准组中的校准对象人数，已退回（从校准中删除）的对象不计
     */
    public Map<Long, Integer> countGroupObjExcludeDel(List<Long> groupIds) {
        Map<Long, Integer> countMap = new HashMap<>(16);
        // Counts are merged per group id, so a group with no remaining objects is absent from the
        // map rather than mapped to 0.
        for (DynamicObject groupObj : this.excludeReturned(this.groupObjHelper.query(
                new QFilter[]{new QFilter("calibgroup", "in", groupIds)}))) {
            countMap.merge(groupObj.getLong("calibgroup.id"), 1, Integer::sum);
        }
        return countMap;
    }

    /**
     * 校准组中的全部校准对象人数
     */
    public int getObjCountByGroup(Long groupId) {
        // Counts in the database without the returned filter, so for the same group it can exceed
        // the value from countGroupObjExcludeDel.
        return this.groupObjHelper.count(new QFilter[]{new QFilter("calibgroup", "=", groupId)});
    }

    /**
     * 校准组中未退出的校准对象人数：未退回，且评估对象未退出考核活动
     */
    public int getObjCountWithoutQuit(long groupId) {
        return this.queryGroupObjsWithoutQuit(groupId).size();
    }

    /**
     * 校准组中未退出的校准对象，按 id 排序
     */
    public List<DynamicObject> queryGroupObjsWithoutQuit(long groupId) {
        List<DynamicObject> groupObjs = this.queryGroupObjs(groupId);
        // Collects the evaluation-object ids first so that exits are checked with a single
        // in-query rather than one query per object.
        List<Long> evalObjIds = groupObjs.stream().map(obj -> obj.getLong("actevalobj.id")).collect(Collectors.toList());
        // Only the ids of exited evaluation objects are read, because a membership test is all
        // that follows.
        Set<Long> exitedIds = Arrays.stream(new HRBaseServiceHelper(ENTITY_ACTEVALOBJ).queryOriginalArray("id",
                new QFilter[]{new QFilter("id", "in", evalObjIds).and("assessstaus", "=", AssessStausEnum.Exited.getStatus())}))
                .map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // The filter keeps the order from queryGroupObjs, so the result stays sorted by id.
        return groupObjs.stream().filter(obj -> !exitedIds.contains(obj.getLong("actevalobj.id"))).collect(Collectors.toList());
    }

    /**
     * 校准组中未退回的校准对象，按 id 排序
     */
    public List<DynamicObject> queryGroupObjs(long groupId) {
        List<DynamicObject> groupObjs = this.excludeReturned(this.groupObjHelper.query(
                new QFilter[]{new QFilter("calibgroup", "=", groupId)}));
        // In-place sorting relies on excludeReturned returning a mutable ArrayList.
        groupObjs.sort(Comparator.comparingLong(obj -> obj.getLong("id")));
        return groupObjs;
    }

    /**
     * 评估对象参与的校准组对象（未退回的）
     */
    public List<DynamicObject> queryGroupObjsByEvalObjIds(Collection<Long> evalObjIds) {
        // Unlike queryGroupObjs, no sorting is applied here.
        return this.excludeReturned(this.groupObjHelper.query(new QFilter[]{new QFilter("actevalobj", "in", evalObjIds)}));
    }

    /**
     * 把评估对象录入的原始结果回写到其所在的校准组对象
     */
    public void updateCalibOCResult(List<CalibGroupObjOCResultBo> resultList) {
        if (resultList == null || resultList.isEmpty()) {
            return;
        }
        // If the same evaluation-object id appears twice in the list, the later result overwrites
        // the earlier one.
        Map<Long, CalibGroupObjOCResultBo> resultMap = resultList.stream()
                .collect(Collectors.toMap(CalibGroupObjOCResultBo::getEvaObjId, bo -> bo, (v1, v2) -> v2));
        // This read skips excludeReturned, so group objects whose activity object was returned are
        // updated too; all group objects of one evaluation object receive the same values.
        DynamicObject[] groupObjs = this.groupObjHelper.query(new QFilter[]{new QFilter("actevalobj", "in", resultMap.keySet())});
        for (DynamicObject groupObj : groupObjs) {
            // A result exists for every row here, because the query only selected group objects
            // whose actevalobj is a key of resultMap.
            CalibGroupObjOCResultBo bo = resultMap.get(groupObj.getLong("actevalobj.id"));
            groupObj.set("ocsop", bo.getOcsop());
            groupObj.set("oclop", bo.getOclop());
            // A zero id means unset and is written as null, so the reference is cleared instead of
            // pointing at id 0.
            groupObj.set("ocsopscoresystem", bo.getOcsopScoreSystemId() == 0L ? null : bo.getOcsopScoreSystemId());
            groupObj.set("ocsoplevel", bo.getOcsopLevelId() == 0L ? null : bo.getOcsopLevelId());
        }
        // The save is skipped when no group object matched.
        if (groupObjs.length > 0) {
            this.groupObjHelper.save(groupObjs);
        }
    }

    /**
     * 校准任务（flowrutask）的校准记录
     */
    public DynamicObject[] queryCalibRecordsByTaskId(Long taskId) {
        // Rows come back ordered by id ascending, so a caller that maps them by evaluation object
        // keeps the highest id for each.
        return this.recordHelper.query(null, new QFilter[]{new QFilter("flowrutask", "=", taskId)}, "id");
    }

    /**
     * 各评估对象最近一次已处理任务的校准记录：按 filterField 过滤评估对象，以记录的 keyField 值为键，
     * 同一对象取修改时间最晚（其次 id 最大）的一条
     */
    public Map<Long, DynamicObject> queryLastProcessedCalibRecords(List<Long> actEvalObjIds, String filterField,
                                                                   String keyField) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>(16);
        // Null or empty input returns the empty map without any query.
        if (actEvalObjIds == null || actEvalObjIds.isEmpty()) {
            return result;
        }
        // filterField names the record property matched against the ids and keyField names the
        // property that becomes the map key; CalibGroupNordisRuleHelper passes "actevalobj" and
        // "actevalobj.id".
        DynamicObject[] records = this.recordHelper.query(new QFilter[]{new QFilter(filterField, "in", actEvalObjIds)});
        // Distinct task ids, so each workflow task is loaded once.
        List<Long> taskIds = Arrays.stream(records).map(record -> record.getLong("flowrutask.id")).distinct()
                .collect(Collectors.toList());
        // Records whose task is not in processed status are dropped later, even when they are
        // newer than the processed ones.
        Set<Long> processedTaskIds = Arrays.stream(new FlowRuTaskEntityService().queryTaskByPks(taskIds))
                .filter(task -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus")))
                .map(task -> task.getLong("id")).collect(Collectors.toSet());
        // Ascending by modify time with nulls first, then by id; since later puts overwrite
        // earlier ones, the last record per key wins. For example, two records with equal times
        // and ids 10 and 12 keep 12, and an undated record loses to any dated one.
        Comparator<DynamicObject> newest = Comparator.comparing((DynamicObject record) -> record.getDate("modifytime"),
                Comparator.nullsFirst(Comparator.naturalOrder())).thenComparingLong(record -> record.getLong("id"));
        Arrays.stream(records).filter(record -> processedTaskIds.contains(record.getLong("flowrutask.id")))
                .sorted(newest).forEach(record -> result.put(record.getLong(keyField), record));
        return result;
    }

    /**
     * 去掉校准活动对象已退回的校准组对象
     */
    private List<DynamicObject> excludeReturned(DynamicObject[] groupObjs) {
        List<Long> actObjIds = Arrays.stream(groupObjs).map(obj -> obj.getLong("calibactobj.id")).collect(Collectors.toList());
        // One in-query covers all linked activity objects, and only those in RETURNED status come
        // back.
        Set<Long> returnedIds = Arrays.stream(new CalibActObjEntityService().query("id,status",
                new QFilter[]{new QFilter("id", "in", actObjIds).and("status", "=", CalibActObjStatusEnum.RETURNED.getValue())}))
                .map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // Input order is kept, and a new ArrayList is returned so callers can sort or modify it.
        return Arrays.stream(groupObjs).filter(obj -> !returnedIds.contains(obj.getLong("calibactobj.id")))
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
