/*
 * Scheduled task that submits evaluation tasks in bulk. Each task from the task map is checked in
 * order: its status must be open, it must have been evaluated, and the required fields from the
 * page must be filled. Each failure is filed under a reason key. Tasks that pass are submitted
 * together with any merged task ids. The total, the success count and the grouped failures are fed
 * back as custom data.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.AreaConfEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 批量提交评估任务（批量评估页面）：逐个任务校验状态、是否已评估及页面缓存给出的必填字段，通过的连同其合并任务一并提交；
 * 反馈 total、success 与按原因分组的失败信息 failMap（processed、returned、expired、notactive、validateMustList、notEvalList）
 */
public class SubmitBatchEvalObjTask extends AbstractTask {

    /**
     * Suffix of required-field keys whose prefix is an AreaRegEnum constant name.
     */
    private static final String MUST_SUFFIX = "_mustInputFields";

    /**
     * Application service used to read task info and summary-area records.
     */
    private final ActEvalObjDetailApplicationService appService = new ActEvalObjDetailApplicationService();

    /**
     * Domain service used to read the evaluation object and per-area records.
     */
    private final ActEvalObjDetailDomainService domainService = new ActEvalObjDetailDomainService();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Task id mapped to the evaluation-object id, used only to name the person in messages.
        Map<Long, Long> taskMap = TaskParams.plain(params.get("taskMap"));
        // Optional map from task id to comma-separated task ids to submit in place of that task.
        Map<Long, String> mergeTaskMap = TaskParams.plain(params.get("mergeTaskMap"));
        // Map from a page key to field numbers that must be filled. It may be null.
        Map<String, List<String>> mustInputFields = TaskParams.plain(params.get("mustInputFields"));
        Map<String, List<String>> failMap = new HashMap<>(8);
        // All six reason keys are created up front, so failMap.get never returns null and feedback
        // always carries every key.
        for (String key : new String[] {"processed", "returned", "expired", "notactive", "validateMustList", "notEvalList"}) {
            failMap.put(key, new ArrayList<>(4));
        }
        FlowRuProcApplicationService flowService = new FlowRuProcApplicationService();
        int success = 0;
        for (Map.Entry<Long, Long> entry : taskMap.entrySet()) {
            Long taskId = entry.getKey();
            DynamicObject task = this.appService.queryTaskInfo(taskId);
            DynamicObject evalObj = this.domainService.queryActEvalObj(entry.getValue());
            // When the evaluation object cannot be found, the task id stands in for the person's
            // name.
            String person = evalObj == null ? String.valueOf(taskId)
                    : evalObj.getString("employee.name") + "（" + evalObj.getString("employee.empnumber") + "）";
            // A task that cannot be found is filed as expired, and any status other than waiting
            // or processing blocks submission.
            String failKey = task == null ? "expired" : this.statusFailKey(task.getString("taskstatus"));
            if (failKey != null) {
                failMap.get(failKey).add(ResManager.loadKDString("{0}：任务状态为“{1}”。", "SubmitBatchEvalObjTask_0",
                        "opmc-epa-business", person, task == null ? FlowRuTaskStatusEnum.EXPIRED.getText()
                                : FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus")).getText()));
                continue;
            }
            // Each task is checked in order: status first, then evaluation, then required fields.
            // Only the first failing check is reported.
            if (!this.isEvaluated(taskId)) {
                failMap.get("notEvalList").add(ResManager.loadKDString("{0}：尚未评估。", "SubmitBatchEvalObjTask_1",
                        "opmc-epa-business", person));
                continue;
            }
            String missing = this.missingField(taskId, mustInputFields);
            if (missing != null) {
                failMap.get("validateMustList").add(ResManager.loadKDString("{0}：“{1}”为必填项。", "SubmitBatchEvalObjTask_2",
                        "opmc-epa-business", person, missing));
                continue;
            }
            // A null or empty entry means the task itself is submitted.
            String merged = mergeTaskMap == null ? null : mergeTaskMap.get(taskId);
            List<String> ids = merged == null || merged.isEmpty() ? Collections.singletonList(String.valueOf(taskId))
                    : Arrays.asList(merged.split(","));
            // Ids are trimmed, so "11, 12" submits tasks 11 and 12. The listed ids replace the
            // task's own id rather than being added to it.
            ids.forEach(id -> flowService.submitTask(Long.valueOf(id.trim())));
            // Counts one per task-map entry, however many merged ids were submitted.
            success++;
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("total", taskMap.size());
        result.put("success", success);
        result.put("failMap", failMap);
        this.feedbackCustomdata(result);
    }

    /**
     * Returns null only for waiting or processing, which can be submitted. Processed, returned and
     * not-active map to their own keys, and every other code maps to expired.
     */
    private String statusFailKey(String status) {
        if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(status)) {
            return "processed";
        }
        if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(status)) {
            return "returned";
        }
        if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(status)) {
            return "notactive";
        }
        boolean isOpen = FlowRuTaskStatusEnum.WAITING.getCode().equals(status)
                || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status);
        return isOpen ? null : "expired";
    }

    /**
     * 已评估：任务的汇总记录有总分或等级；没有汇总记录时，任务在任一区域有评估记录
     */
    private boolean isEvaluated(Long taskId) {
        // Only the first summary record is checked. A total score (ose) or a non-blank grade (ole)
        // counts as evaluated.
        DynamicObject[] sumRecords = this.appService.querySumAreaEvalRecordByTaskIds(Collections.singletonList(taskId));
        if (sumRecords.length > 0) {
            return sumRecords[0].getBigDecimal("ose") != null || !isBlank(sumRecords[0].get("ole"));
        }
        // With no summary record, a record in any area other than the employee-info area counts as
        // evaluated.
        return Arrays.stream(AreaConfEnum.values()).filter(area -> area != AreaConfEnum.EMPINFO_AREA)
                .anyMatch(area -> this.domainService.queryRecordByTask(area.getAreaRecordEntity(), taskId) != null);
    }

    /**
     * 页面缓存给出的必填字段（区域名_mustInputFields）在任务的区域记录中未填写的第一个（字段名称）；汇总区查记录本身，其余查各指标行
     */
    private String missingField(Long taskId, Map<String, List<String>> mustInputFields) {
        if (mustInputFields == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> must : mustInputFields.entrySet()) {
            String key = must.getKey();
            // For example, a key "X_mustInputFields" resolves to AreaRegEnum.X, a key starting
            // with "CUSTAREAMUST_" resolves to the custom area, and any other key resolves to the
            // normal indicator area.
            AreaRegEnum area = key.endsWith(MUST_SUFFIX) ? AreaRegEnum.valueOf(key.substring(0, key.length() - MUST_SUFFIX.length()))
                    : key.startsWith("CUSTAREAMUST_") ? AreaRegEnum.CUSTOM_AREA : AreaRegEnum.NORM_INDCTR_AREA;
            DynamicObject record = this.domainService.queryRecordByTask(AreaConfEnum.get(area.getAreaRegId()).getAreaRecordEntity(), taskId);
            // Summary and custom areas check the record itself, and the other areas check every
            // indicator row. A missing record makes every required field count as missing.
            List<DynamicObject> rows = record == null ? Collections.emptyList()
                    : area == AreaRegEnum.SUM_AREA || area == AreaRegEnum.CUSTOM_AREA ? Collections.singletonList(record)
                    : record.getDynamicObjectCollection("entryentity");
            for (String field : must.getValue()) {
                // The first blank field met in map iteration order is reported, and any later
                // fields and areas are not checked.
                if (record == null || rows.stream().anyMatch(row -> isBlank(row.get(field)))) {
                    // The field's display name is looked up by its number, and the raw number is
                    // used when no area field matches.
                    DynamicObject areaField = QueryServiceHelper.queryOne("epa_areafield", "name",
                            new QFilter[] {new QFilter("number", "=", field)});
                    return areaField == null ? field : areaField.getString("name");
                }
            }
        }
        return null;
    }

    /**
     * Whitespace-only values count as blank, as do nulls.
     */
    private static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
