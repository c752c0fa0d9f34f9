/*
 * Scheduled task that rolls back a batch of indicator-formulation tasks through the workflow
 * service in one call. It turns the per-task failures into messages, prefixing each with the
 * employee of that task's evaluation object. The number of tasks requested and the messages are
 * fed back.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;

/**
 * 批量退回指标制定任务：每个任务退回其流程的上一节点，退不回的任务给出原因
 */
public class RollbackBatchIndicatorTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Long> taskIds = TaskParams.toLongList(params.get("taskIds"));
        // Maps task id to evaluation-object id, and is used only to name the person in failure
        // messages. It may be null.
        Map<Long, Long> objMap = TaskParams.plain(params.get("objMap"));
        String reason = (String) params.get("reason");
        // All tasks go to the workflow service in a single call with one shared reason.
        FlowValidateResultBo result = new FlowRuProcApplicationService().batchRollbackTasks(taskIds, reason);
        List<String> messages = new ArrayList<>(4);
        // A code of -1 is reported as one overall message, and the per-task map is not read.
        if ("-1".equals(result.getCode())) {
            messages.add(result.getMessage());
        } else {
            ActivityEvaluationObjectEntityService entityService = new ActivityEvaluationObjectEntityService();
            // Each entry is a task id with its failure text. Tasks that are absent from the map
            // get no message.
            for (Map.Entry<Long, String> failure : result.getValidateMap().entrySet()) {
                Long evalObjId = objMap == null ? null : objMap.get(failure.getKey());
                DynamicObject evalObj = evalObjId == null ? null : entityService.queryOne("id,employee", evalObjId);
                // When the object or its id cannot be found, the bare failure text is used without
                // a name prefix.
                messages.add(evalObj == null ? failure.getValue()
                        : evalObj.getString("employee.name") + "（" + evalObj.getString("employee.empnumber") + "）："
                        + failure.getValue());
            }
        }
        // The total is the number of task ids requested, regardless of how many rolled back.
        TaskParams.feedback(this, taskIds.size(), messages);
    }
}
