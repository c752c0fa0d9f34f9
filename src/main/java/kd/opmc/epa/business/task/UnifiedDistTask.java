/*
 * Distributes a batch of evaluation objects as a background task. The objects are loaded in one
 * query, and the ids without indicators come from one batch call. To pass, an object must be in
 * JOINED status and must either have indicators or be listed in verifyEvalObjIds. Passing objects
 * that have a formulation flow first get a started flow instance. All passing objects then enter
 * their node at the given nodeindex and are saved together with manual-start node records, while
 * failures are reported through TaskParams.feedbackStart.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ActRecordStartTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;

/**
 * 统一派发：已加入的评估对象连同其现有指标派发，有制定流程的启动制定流程（制定中），没有的直接制定完成（已制定）；
 * 没有指标的对象只有在事前确认过（verifyEvalObjIds）时才派发
 */
public class UnifiedDistTask extends AbstractTask {

    /** 制定流程 */
    private static final String WORKFLOW_TYPE_FORMULATE = "1";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Long> evalObjIds = TaskParams.toLongList(params.get("evalObjectIds"));
        List<Long> verifiedIds = params.containsKey("verifyEvalObjIds")
                ? TaskParams.toLongList(params.get("verifyEvalObjIds")) : Collections.emptyList();
        // nodeindex must be present and numeric because its value is unboxed here, and every
        // distributed object receives this same index.
        int nodeIndex = TaskParams.toLong(params.get("nodeindex")).intValue();
        ActivityEvaluationObjectEntityService entityService = new ActivityEvaluationObjectEntityService();
        // Ids with no stored object are simply absent, and the feedback total counts only the
        // loaded objects.
        DynamicObject[] evalObjs = entityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", evalObjIds)});
        // The actEvalObjIds entry of the batch check holds the ids found to have no indicators.
        @SuppressWarnings("unchecked")
        List<Long> noIndicatorIds = (List<Long>) new ActivityEvaluationObjectApplicationService()
                .batchCheckIndicatorExist(evalObjIds).get("actEvalObjIds");
        FlowRuProcApplicationService flowService = new FlowRuProcApplicationService();
        List<DynamicObject> distributed = new ArrayList<>(evalObjs.length);
        List<String> failures = new ArrayList<>(4);
        for (DynamicObject evalObj : evalObjs) {
            String person = evalObj.getString("employee.name") + "（" + evalObj.getString("employee.empnumber") + "）";
            // Objects that are not in JOINED status are rejected before the indicator check is
            // made.
            if (!AssessStausEnum.JOINED.getStatus().equals(evalObj.getString("assessstaus"))) {
                failures.add(person + ResManager.loadKDString("：不是待制定状态，不支持派发。", "UnifiedDistTask_0", "opmc-epa-business"));
            } else if (noIndicatorIds.contains(evalObj.getLong("id")) && !verifiedIds.contains(evalObj.getLong("id"))) {
                failures.add(person + ResManager.loadKDString("：未制定指标，不支持派发。", "UnifiedDistTask_1", "opmc-epa-business"));
            } else {
                AssessNodeStatusEnum nodeStatus = AssessNodeStatusEnum.TARGET_FORMULATED;
                // A zero formulateflow id means the object has no formulation flow, so it goes
                // straight to TARGET_FORMULATED.
                if (evalObj.getLong("formulateflow.id") != 0L) {
                    try {
                        // The started instance is stored as formulateflowins before the node
                        // becomes TARGET_FORMULATING. A KDBizException from startFlow becomes a
                        // failure carrying its message, and that object is left out of the save.
                        evalObj.set("formulateflowins", flowService.startFlow(evalObj.getLong("id"),
                                evalObj.getLong("formulateflow.id"), WORKFLOW_TYPE_FORMULATE));
                        nodeStatus = AssessNodeStatusEnum.TARGET_FORMULATING;
                    } catch (KDBizException e) {
                        failures.add(person + "：" + e.getMessage());
                        continue;
                    }
                }
                TaskParams.enterNode(evalObj, nodeStatus, nodeIndex);
                distributed.add(evalObj);
            }
        }
        // Objects are saved together after the loop. Their node records use MANUAL_START, whereas
        // indicator submission uses AUTO_START.
        entityService.save(distributed.toArray(new DynamicObject[0]));
        new ActivityEvaluationObjectDomainService().saveNodeRecords(distributed, ActRecordStartTypeEnum.MANUAL_START.getCode());
        // The total is the number of loaded objects, so the success count is that number minus the
        // failures.
        TaskParams.feedbackStart(this, evalObjs.length, failures,
                ResManager.loadKDString("派发", "UnifiedDistTask_2", "opmc-epa-business"));
    }
}
