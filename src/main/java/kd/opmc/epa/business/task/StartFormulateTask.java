/*
 * Scheduled task that starts the formulation workflow for selected evaluation objects. It loads
 * them in one query and checks that each is joined and has a formulation flow. It starts the flow,
 * stores the instance id and moves the object into the target-formulating node. Started objects
 * are saved in one batch, then get manual-start node records, and feedback reports the total and
 * the per-person failures.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ActRecordStartTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;

/**
 * 批量启动制定流程：已加入且有制定流程的评估对象启动其制定流程，进入目标制定节点的制定中状态
 */
public class StartFormulateTask extends AbstractTask {

    /** 制定流程 */
    private static final String WORKFLOW_TYPE_FORMULATE = "1";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Long> evalObjIds = TaskParams.toLongList(params.get("evalObjectIds"));
        // Node index passed to TaskParams.enterNode for every object that starts.
        int nodeIndex = TaskParams.toLong(params.get("nodeindex")).intValue();
        ActivityEvaluationObjectEntityService entityService = new ActivityEvaluationObjectEntityService();
        DynamicObject[] evalObjs = entityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", evalObjIds)});
        FlowRuProcApplicationService flowService = new FlowRuProcApplicationService();
        List<DynamicObject> started = new ArrayList<>(evalObjs.length);
        List<String> failures = new ArrayList<>(4);
        for (DynamicObject evalObj : evalObjs) {
            // Display form "name（number）", used in every failure message.
            String person = evalObj.getString("employee.name") + "（" + evalObj.getString("employee.empnumber") + "）";
            // Status is checked before the flow, so a non-joined object fails with the status
            // message even when it has a flow.
            if (!AssessStausEnum.JOINED.getStatus().equals(evalObj.getString("assessstaus"))) {
                failures.add(person + ResManager.loadKDString("：不是待制定状态，不支持启动。", "StartFormulateTask_0", "opmc-epa-business"));
            } else if (evalObj.getLong("formulateflow.id") == 0L) {
                failures.add(person + ResManager.loadKDString("：没有制定流程，不支持启动。", "StartFormulateTask_1", "opmc-epa-business"));
            } else {
                try {
                    // The flow type "1" selects the formulation flow. If startFlow throws, the
                    // object is left unchanged and unsaved.
                    Long procId = flowService.startFlow(evalObj.getLong("id"), evalObj.getLong("formulateflow.id"), WORKFLOW_TYPE_FORMULATE);
                    evalObj.set("formulateflowins", procId);
                    TaskParams.enterNode(evalObj, AssessNodeStatusEnum.TARGET_FORMULATING, nodeIndex);
                    started.add(evalObj);
                } catch (KDBizException e) {
                    // Every business exception here counts as a plain failure. Unlike evaluation
                    // start, nothing is treated as suspended.
                    failures.add(person + "：" + e.getMessage());
                }
            }
        }
        // Only objects whose flow started are saved, in a single call.
        entityService.save(started.toArray(new DynamicObject[0]));
        new ActivityEvaluationObjectDomainService().saveNodeRecords(started, ActRecordStartTypeEnum.MANUAL_START.getCode());
        // Reports the total of loaded objects and the failure messages, with the localised word
        // for "start" naming the operation.
        TaskParams.feedbackStart(this, evalObjs.length, failures,
                ResManager.loadKDString("启动", "StartFormulateTask_2", "opmc-epa-business"));
    }
}
