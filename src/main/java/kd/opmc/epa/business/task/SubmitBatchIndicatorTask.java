/*
 * Submits a batch of indicator-formulation flow tasks as a background task, where taskMap maps
 * each task to its evaluation object. For each task, execute loads the object, optionally runs
 * validate, submits the flow task and recalculates weights and indicator scores. If the object's
 * formulation process record then has procstatus "20", the object is switched to the
 * TARGET_FORMULATED node. All such objects are saved with auto-start node records in one call
 * after the loop, and TaskParams.feedback reports one message per failed task.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ActRecordStartTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;

/**
 * 批量提交指标制定任务：校验必填项（indicatorMustInput_区域注册_区域配置 给出的指标字段）与指标是否制定，
 * 然后提交任务；制定流程走完的评估对象进入已制定状态
 */
public class SubmitBatchIndicatorTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Parameters may arrive as Base64 text, so they are decoded through TaskParams. taskIds
        // drives the loop and is also the reported total.
        List<Long> taskIds = TaskParams.toLongList(params.get("taskIds"));
        Map<Long, Long> taskMap = TaskParams.plain(params.get("taskMap"));
        Map<String, List<String>> mustInputMap = TaskParams.plain(params.get("indicatorMustInputMap"));
        // Objects listed here pass the missing-indicator check in validate. When the key is absent
        // the list is empty, so no object is exempt.
        List<Long> verifiedIds = params.containsKey("verifyEvalObjIds")
                ? TaskParams.toLongList(params.get("verifyEvalObjIds")) : Collections.emptyList();
        // Only the exact string "true" turns validation on; a Boolean true or any other value
        // skips it.
        boolean doValidate = "true".equals(params.get("doValidate"));
        ActivityEvaluationObjectEntityService entityService = new ActivityEvaluationObjectEntityService();
        ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        FlowRuProcApplicationService flowService = new FlowRuProcApplicationService();
        List<String> messages = new ArrayList<>(4);
        List<DynamicObject> formulated = new ArrayList<>(taskIds.size());
        for (Long taskId : taskIds) {
            // A task that is missing from taskMap, or a null taskMap, produces a "object does not
            // exist" message and counts as a failure.
            Long evalObjId = taskMap == null ? null : taskMap.get(taskId);
            DynamicObject evalObj = evalObjId == null ? null : entityService.loadSingle(evalObjId);
            if (evalObj == null) {
                messages.add(ResManager.loadKDString("任务{0}：评估对象不存在。", "SubmitBatchIndicatorTask_0", "opmc-epa-business", taskId));
                continue;
            }
            String person = evalObj.getString("employee.name") + "（" + evalObj.getString("employee.empnumber") + "）";
            String error = doValidate ? this.validate(domainService, appService, evalObj, mustInputMap, verifiedIds) : null;
            // submitTask runs only when validation passed or was skipped, and a false return is
            // reported as the task not being pending.
            if (error == null && !flowService.submitTask(taskId)) {
                error = ResManager.loadKDString("任务不是待处理状态，不支持提交。", "SubmitBatchIndicatorTask_1", "opmc-epa-business");
            }
            if (error != null) {
                messages.add(person + "：" + error);
                continue;
            }
            appService.updateWeightAndIndctrScore(evalObjId);
            // The process record is read after the submit; if it is missing, or its status is
            // anything other than "20", the object keeps its current node.
            DynamicObject proc = new HRBaseServiceHelper("pbs_flowruproc").loadSingle(evalObj.getLong("formulateflowins.id"));
            if (proc != null && "20".equals(proc.getString("procstatus"))) {
                // The object is reloaded rather than reusing evalObj, because evalObj was read
                // before submitTask and updateWeightAndIndctrScore ran.
                DynamicObject saved = entityService.loadSingle(evalObjId);
                saved.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
                saved.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
                formulated.add(saved);
            }
        }
        // Saving and node records happen once for the whole batch; if nothing was formulated, an
        // empty array and an empty list are passed.
        entityService.save(formulated.toArray(new DynamicObject[0]));
        domainService.saveNodeRecords(formulated, ActRecordStartTypeEnum.AUTO_START.getCode());
        // Each failed task adds exactly one message, so success is total minus failures; for
        // example, 10 tasks with 3 messages report 7.
        TaskParams.feedback(this, taskIds.size(), messages);
    }

    /**
     * 校验评估对象的指标：须已制定指标（或事前确认过），各区域必填字段须有值；通过时为 null
     */
    private String validate(ActivityEvaluationObjectDomainService domainService, ActivityEvaluationObjectApplicationService appService,
            DynamicObject evalObj, Map<String, List<String>> mustInputMap, List<Long> verifiedIds) {
        long evalObjId = evalObj.getLong("id");
        // checkHaveIndicatorArea is asked about this single object. An empty result fails the
        // check unless the object was confirmed beforehand.
        if (appService.checkHaveIndicatorArea(Collections.singletonList(evalObjId)).isEmpty() && !verifiedIds.contains(evalObjId)) {
            return ResManager.loadKDString("未制定指标。", "SubmitBatchIndicatorTask_2", "opmc-epa-business");
        }
        for (DynamicObject areaEntry : evalObj.getDynamicObjectCollection("areaentry")) {
            // The key joins the area registration id and the area config id; for example, 11 and
            // 22 give indicatorMustInput_11_22. Areas with no required-field list are skipped
            // without loading their instance.
            List<String> mustFields = mustInputMap == null ? null : mustInputMap.get("indicatorMustInput_"
                    + areaEntry.getLong("areareg.id") + "_" + areaEntry.getLong("areaconf.id"));
            DynamicObject areaIns = mustFields == null ? null : domainService.loadObjAreaInstance(areaEntry);
            if (areaIns == null) {
                continue;
            }
            // Every indicator row is checked against every required field. The first null or
            // whitespace-only value ends validation and the message names that area.
            for (DynamicObject indicator : areaIns.getDynamicObjectCollection("entryentity")) {
                for (String field : mustFields) {
                    Object value = indicator.get(field);
                    if (value == null || value.toString().trim().isEmpty()) {
                        return ResManager.loadKDString("“{0}”中有指标的必填项未填写。", "SubmitBatchIndicatorTask_3",
                                "opmc-epa-business", domainService.getAreaName(areaEntry));
                    }
                }
            }
        }
        return null;
    }
}
