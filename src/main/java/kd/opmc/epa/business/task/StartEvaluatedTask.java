/*
 * Scheduled task that starts the evaluation workflow for the selected evaluation objects. It loads
 * them in one query and sorts each into started, failed or suspended. Started objects record their
 * flow instance and move to the evaluating node, then are saved together and get manual-start node
 * records. The counts and the failure list are fed back in the custom-data format.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.HashMap;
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
 * 批量启动评估流程：待评估（已制定，或流程无设置指标节点时未开始）且有评估流程的评估对象启动其评估流程，进入考核评估节点的
 * 评估中状态。流程节点缺少处理人等无法启动的对象为挂起，其余不满足的为失败；反馈 operationType "1" 与 data 中的
 * sucesscount、failcount、suspendcount 及 failList（dealername、dealernum、detail、preffileno）
 */
public class StartEvaluatedTask extends AbstractTask {

    /** 评估流程 */
    private static final String WORKFLOW_TYPE_EVALUATE = "2";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Long> evalObjIds = TaskParams.toLongList(params.get("evalObjectIds"));
        // Node index passed through to TaskParams.enterNode for every started object.
        int nodeIndex = TaskParams.toLong(params.get("nodeindex")).intValue();
        ActivityEvaluationObjectEntityService entityService = new ActivityEvaluationObjectEntityService();
        DynamicObject[] evalObjs = entityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", evalObjIds)});
        FlowRuProcApplicationService flowService = new FlowRuProcApplicationService();
        // Only objects in this list are saved and get node records.
        List<DynamicObject> started = new ArrayList<>(evalObjs.length);
        List<Map<String, Object>> failList = new ArrayList<>(4);
        // Suspended objects are also added to failList, so this count is subtracted out later.
        int suspendCount = 0;
        for (DynamicObject evalObj : evalObjs) {
            // Checked before the flow id, so an object in the wrong state fails with the
            // list-not-found message even when it has a flow.
            if (!isToBeEvaluated(evalObj)) {
                failList.add(failure(evalObj, ResManager.loadKDString("“绩效评估>待评估”列表找不到该数据。", "StartEvaluatedTask_0",
                        "opmc-epa-business")));
                continue;
            }
            // An id of 0 means no evaluation flow is linked.
            if (evalObj.getLong("evalflow.id") == 0L) {
                failList.add(failure(evalObj, ResManager.loadKDString("没有评估流程，不支持启动。", "StartEvaluatedTask_1",
                        "opmc-epa-business")));
                continue;
            }
            // If startFlow throws, the object's fields are not set and it is not saved.
            try {
                Long procId = flowService.startFlow(evalObj.getLong("id"), evalObj.getLong("evalflow.id"), WORKFLOW_TYPE_EVALUATE);
                evalObj.set("evalflowins", procId);
                TaskParams.enterNode(evalObj, AssessNodeStatusEnum.EVALUATING, nodeIndex);
                started.add(evalObj);
            } catch (KDBizException e) {
                // 流程配置不全（如节点没有处理人）：挂起，设置评估人后再启动
                suspendCount++;
                failList.add(failure(evalObj, e.getMessage()));
            }
        }
        // One batch save after the loop. An empty array is passed when nothing started.
        entityService.save(started.toArray(new DynamicObject[0]));
        // Node records are written only for started objects and are tagged as a manual start.
        new ActivityEvaluationObjectDomainService().saveNodeRecords(started, ActRecordStartTypeEnum.MANUAL_START.getCode());
        Map<String, Object> data = new HashMap<>(8);
        data.put("totalcount", evalObjs.length);
        data.put("sucesscount", started.size());
        // For example, five objects with two in the wrong state, one suspended and two started
        // give a failList of 3, a failcount of 2 and a suspendcount of 1.
        data.put("failcount", failList.size() - suspendCount);
        data.put("suspendcount", suspendCount);
        data.put("failList", failList);
        Map<String, Object> result = new HashMap<>(4);
        result.put("operationType", "1");
        result.put("data", data);
        this.feedbackCustomdata(result);
    }

    /**
     * && binds tighter than ||. It is true when the object is at the target-formulated node with
     * the formulated status, or has no node (id 0) and is joined or in hand.
     */
    private static boolean isToBeEvaluated(DynamicObject evalObj) {
        long assessNode = evalObj.getLong("assessnode.id");
        String assessStatus = evalObj.getString("assessstaus");
        return assessNode == AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()
                && AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(evalObj.getString("nodestatus"))
                || assessNode == 0L && (AssessStausEnum.JOINED.getStatus().equals(assessStatus)
                || AssessStausEnum.HAVE_IN_HAND.getStatus().equals(assessStatus));
    }

    /**
     * Keys match the front-end failList format. The file number is read from the perffilev
     * reference.
     */
    private static Map<String, Object> failure(DynamicObject evalObj, String detail) {
        Map<String, Object> fail = new HashMap<>(8);
        fail.put("dealername", evalObj.getString("employee.name"));
        fail.put("dealernum", evalObj.getString("employee.empnumber"));
        fail.put("detail", detail);
        fail.put("preffileno", evalObj.getString("perffilev.number"));
        return fail;
    }
}
