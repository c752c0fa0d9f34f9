/*
 * Supplies the counts and flags shown on the process management page of an assessment activity.
 * Status totals and the current node index are worked out here by scanning the activity's
 * evaluation objects. Per-node and tab counts are delegated to the management domain service. Node
 * and completion flags come from the activity entity service, and coorganizer numbers come from a
 * direct count. The evaluation-object entity service and the domain service live in fields shared
 * by all methods of an instance, while the other services are built on each call. No call order is
 * required.
 */
package kd.opmc.epa.business.application.service.activitymanage.process;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 执行过程管理（epa_processmanage）应用服务：考核活动各面板、节点页签上的评估对象数
 */
public class ProcessExecuteApplicationService {

    /** 执行过程管理页 */
    private static final String FORM_PROCESS_MANAGE = "epa_processmanage";

    /** 协办人 */
    private static final String ENTITY_COORGANIZER = "epa_cooporganizer";

    private final ActivityEvaluationObjectEntityService evalObjEntityService = new ActivityEvaluationObjectEntityService();

    private final ActEvalObjManageDomainService manageDomainService = new ActEvalObjManageDomainService();

    /**
     * 评估对象是否参与了评估流程（手工录入、未参与评估的没有评估记录）
     */
    public boolean checkEvalFinishType(Object actEvalObjId) {
        // actEvalObjId must be a Number such as Long or Integer; any other type fails the cast
        // with ClassCastException. Only the finish type field is loaded.
        DynamicObject evalObj = this.evalObjEntityService.queryOne("id,evalfinishtype", ((Number) actEvalObjId).longValue());
        // An id that matches no row counts as not having taken part in the evaluation flow.
        if (evalObj == null) {
            return false;
        }
        String finishType = evalObj.getString("evalfinishtype");
        // A null finish type matches neither excluded type, so such an object yields true.
        return !EvalfinishtypeEnum.HANDWORK_INPUT.getType().equals(finishType)
                && !EvalfinishtypeEnum.NOPART_EVAL.getType().equals(finishType);
    }

    public int countCoorganizerByActivityId(Long activityId) {
        // Counts coorganizer rows of the activity in the query itself, without loading them.
        return new HRBaseServiceHelper(ENTITY_COORGANIZER).count(new QFilter[]{new QFilter("activity", "=", activityId)});
    }

    /**
     * 考核活动当前进行到的节点序号：进行中的评估对象所在节点序号的最大值，没有时为 0
     */
    public int getNowNodeIndex(Long activityId) {
        int index = 0;
        // Only in-progress objects of the activity are read, so objects in other states never
        // raise the index.
        for (DynamicObject evalObj : this.evalObjEntityService.query("id,nodeindex", new QFilter[]{
                new QFilter("activity", "=", activityId),
                new QFilter("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus())})) {
            // Example: in-progress objects at node indexes 2, 3 and 3 give 3. When none are found,
            // the initial 0 is returned.
            index = Math.max(index, evalObj.getInt("nodeindex"));
        }
        return index;
    }

    public String getTips(String key, DynamicObject data) {
        // A new activity application service is built on every call, and the fixed form key makes
        // the tips come from the process management page.
        return new AssessActivityApplicationService().getTips(FORM_PROCESS_MANAGE, key, data);
    }

    /**
     * item1：该节点是否为考核活动绩效流程的最后一个显示节点；item2：考核活动是否已结束
     */
    public Tuple<Boolean, Boolean> queryIsLastNodeNActEnd(Long activityId, AssessNodeStatusEnum nodeStatusEnum) {
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        List<DynamicObject> nodeEntries = activityEntityService.getShowNodeEntries(activityId);
        // The last entry of the shown node list is taken as the final node. An empty list makes
        // the flag false instead of failing on index -1.
        boolean isLastNode = !nodeEntries.isEmpty() && Objects.equals(
                nodeEntries.get(nodeEntries.size() - 1).getLong("node.id"), nodeStatusEnum.getNodeId());
        DynamicObject activity = activityEntityService.queryOne(activityId);
        // A missing activity is reported as not ended.
        boolean isEnd = activity != null
                && ActivityStatusEnum.COMPLETED.getValue().equals(activity.getString("activitystatus"));
        return new Tuple<>(isLastNode, isEnd);
    }

    /**
     * 考核活动评估对象按考核状态的数量：all（不含已退出）、joined、haveinhand、completed、exited
     */
    public Map<String, Integer> queryJoinInCountByActId(Long activityId) {
        int joined = 0;
        int haveInHand = 0;
        int completed = 0;
        int exited = 0;
        // Every evaluation object of the activity is loaded with only its status and tallied in a
        // single pass.
        for (DynamicObject evalObj : this.evalObjEntityService.query("id,assessstaus",
                new QFilter[]{new QFilter("activity", "=", activityId)})) {
            String status = evalObj.getString("assessstaus");
            // A status outside these four values is counted nowhere, so the counts can sum to
            // fewer than the rows read.
            if (AssessStausEnum.JOINED.getStatus().equals(status)) {
                joined++;
            } else if (AssessStausEnum.HAVE_IN_HAND.getStatus().equals(status)) {
                haveInHand++;
            } else if (AssessStausEnum.COMPLETED.getStatus().equals(status)) {
                completed++;
            } else if (AssessStausEnum.Exited.getStatus().equals(status)) {
                exited++;
            }
        }
        Map<String, Integer> countMap = new HashMap<>(8);
        // Exited objects are left out of all. Example: 2 joined, 1 in hand, 4 completed and 3
        // exited give all = 7 and exited = 3.
        countMap.put("all", joined + haveInHand + completed);
        countMap.put("joined", joined);
        countMap.put("haveinhand", haveInHand);
        countMap.put("completed", completed);
        countMap.put("exited", exited);
        return countMap;
    }

    /**
     * 节点（流程中第 nodeIndex 个）各状态的评估对象数，键为状态标签名
     */
    public Map<String, Integer> queryNodeCountByActId(Long activityId, Integer nodeIndex, Long nodeId) {
        // A null node index is passed on as 0.
        return this.manageDomainService.queryNodeCountByActId(activityId, nodeIndex == null ? 0 : nodeIndex, nodeId);
    }

    /**
     * 结果汇总页签：待汇总（notcompletedCount）与已完成（completedCount）
     */
    public Map<String, Integer> queryPerformSummaryCountByActId(Long activityId, Long preNodeId, Long nodeId) {
        return this.manageDomainService.queryPerformSummaryLabCount(activityId, preNodeId, nodeId);
    }

    /**
     * 绩效校准页签：校准中（notcompletedCount）与已完成（completedCount）
     */
    public Map<String, Integer> queryPerfCalibrationCountByActId(Long activityId, Long preNodeId, Long nodeId) {
        return this.manageDomainService.queryPerformSummaryLabCount(activityId, preNodeId, nodeId);
    }
}
