/*
 * Reports where an activity's evaluation objects stand in its performance workflow: the full
 * object list, a running node's step number, whether result summary opens the flow, and per-node
 * counts for each node status. The count methods read each object's current node, node status and
 * node index, and they exclude exited objects. Waiting counts for the evaluation and confirmation
 * nodes are derived rather than matched: they count objects that finished the previous shown node,
 * or joined objects when there is no previous node.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;

/**
 * 评估对象管理领域服务：评估对象在考核活动流程节点上的分布
 */
public class ActEvalObjManageDomainService {

    private final ActivityEvaluationObjectEntityService evalObjEntityService = new ActivityEvaluationObjectEntityService();

    /**
     * 考核活动的全部评估对象（其考核状态、所在节点、节点序号和节点状态即活动的流程记录）
     */
    public DynamicObject[] queryListByActId(Long activityId) {
        return this.evalObjEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("activity", "=", activityId)});
    }

    /**
     * 运行节点在其流程中的步骤序号（流程定义节点的 entryseq），取不到时为 0
     */
    public Integer getIndexByNodeId(Long ruNodeId) {
        // Null and 0 both mean there is no running node, and they return 0 without loading
        // anything.
        if (ruNodeId == null || ruNodeId == 0L) {
            return 0;
        }
        FlowRuNodeBo ruNode = new FlowRuProcApplicationService().getRuNodeInstance(ruNodeId);
        // A missing running node, or one without a definition node, also yields 0, so callers
        // cannot tell these cases apart.
        if (ruNode == null || ruNode.getFlowDefNode() == null) {
            return 0;
        }
        return ruNode.getFlowDefNode().getInt("entryseq");
    }

    /**
     * “结果汇总”是否为绩效流程中的首个显示节点
     */
    public boolean isDependentSummary(long perfWorkFlowId) {
        DynamicObject perfWorkFlow = new PerfWorkFlowDomainService().loadSingleWorkFlow(perfWorkFlowId);
        // A missing workflow counts as not starting with summary.
        if (perfWorkFlow == null) {
            return false;
        }
        // Picks the shown entry with the smallest seq rather than trusting the collection's order;
        // hidden entries are ignored even if they come first. With no shown entries the result is
        // false.
        DynamicObject firstNode = perfWorkFlow.getDynamicObjectCollection("entryentity").stream()
                .filter(entry -> entry.getBoolean("isshow"))
                .min((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq"))).orElse(null);
        return firstNode != null
                && Objects.equals(firstNode.getLong("node.id"), NodeTabMapEnum.PERF_SUM.getNodeId());
    }

    /**
     * 按节点统计各节点状态的评估对象数，结果以节点 id 为键
     */
    public Map<Long, Map<String, Integer>> batchQueryNodeCountByActId(Long activityId, List<Long> nodeIndexes,
            List<Long> nodeIds) {
        Map<Long, Map<String, Integer>> result = new HashMap<>(16);
        // Pairs nodeIds and nodeIndexes by position. When the index list is shorter, the missing
        // indexes default to 0, which makes the waiting count treat that node as having no
        // predecessor; e.g. nodeIds [a, b] with indexes [1] gives b index 0.
        for (int i = 0; i < nodeIds.size(); i++) {
            int nodeIndex = i < nodeIndexes.size() ? nodeIndexes.get(i).intValue() : 0;
            // A duplicate node id overwrites the earlier entry, so the last one's counts win. Each
            // node runs its own object query.
            result.put(nodeIds.get(i), this.queryNodeCountByActId(activityId, nodeIndex, nodeIds.get(i)));
        }
        return result;
    }

    /**
     * 统计考核活动中某节点（流程中第 nodeIndex 个）各状态的评估对象数，键为状态的标签名，
     * 节点的每个状态都有值。待评估、待确认是停在前一节点已完成状态（首个节点时为已加入）的对象
     */
    public Map<String, Integer> queryNodeCountByActId(Long activityId, int nodeIndex, Long nodeId) {
        Map<String, Integer> countMap = new HashMap<>(16);
        // Loads every non-exited object of the activity once and counts in memory per status,
        // rather than querying once for each status.
        DynamicObject[] evalObjs = this.evalObjEntityService.query(
                "id,assessstaus,assessnode,nodestatus,nodeindex", new QFilter[]{
                        new QFilter("activity", "=", activityId),
                        new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())});
        for (AssessNodeStatusEnum statusEnum : AssessNodeStatusEnum.values()) {
            // Only statuses belonging to this node are counted here. The two waiting statuses are
            // skipped because they are worked out from the previous node in the step below.
            if (!Objects.equals(statusEnum.getNodeId(), nodeId) || this.isWaitingStatus(statusEnum)) {
                continue;
            }
            int count = 0;
            for (DynamicObject evalObj : evalObjs) {
                // Matches on the object's current node and status only; nodeindex is not checked,
                // so objects on this node at any step are counted together.
                if (evalObj.getLong("assessnode.id") == nodeId
                        && Objects.equals(evalObj.getString("nodestatus"), statusEnum.getStatus())) {
                    count++;
                }
            }
            // Zero counts are stored too, so every non-waiting status of the node has a key.
            countMap.put(statusEnum.getLabelName(), count);
        }
        // Only the evaluation and confirmation nodes have a waiting status; other nodes get no
        // waiting key.
        AssessNodeStatusEnum waitingEnum = this.getWaitingStatus(nodeId);
        if (waitingEnum != null) {
            countMap.put(waitingEnum.getLabelName(), this.countWaiting(activityId, evalObjs, nodeIndex));
        }
        return countMap;
    }

    /**
     * 统计进入某节点前后的评估对象数：notcompletedCount 为停在前一节点已完成状态（前一节点为 0 时为已加入）
     * 或在该节点进行中的对象数，completedCount 为该节点已完成的对象数
     */
    public Map<String, Integer> queryPerformSummaryLabCount(Long activityId, long preNodeId, long nodeId) {
        DynamicObject[] evalObjs = this.evalObjEntityService.query(
                "id,assessstaus,assessnode,nodestatus", new QFilter[]{
                        new QFilter("activity", "=", activityId),
                        new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())});
        // A node's final status stands for completion there; if a node has none, every object on
        // it counts as not completed.
        AssessNodeStatusEnum preDone = AssessNodeStatusEnum.getLastNodeStatus(preNodeId);
        AssessNodeStatusEnum nodeDone = AssessNodeStatusEnum.getLastNodeStatus(nodeId);
        int notCompleted = 0;
        int completed = 0;
        for (DynamicObject evalObj : evalObjs) {
            long objNodeId = evalObj.getLong("assessnode.id");
            String nodeStatus = evalObj.getString("nodestatus");
            // An object on the target node counts as completed only in that node's final status;
            // any other status there, pending included, counts as not completed.
            if (objNodeId == nodeId) {
                if (nodeDone != null && nodeDone.getStatus().equals(nodeStatus)) {
                    completed++;
                } else {
                    notCompleted++;
                }
            } else if (preNodeId == 0L ? AssessStausEnum.JOINED.getStatus().equals(evalObj.getString("assessstaus"))
                    : objNodeId == preNodeId && preDone != null && preDone.getStatus().equals(nodeStatus)) {
                // Reached for objects on other nodes: with preNodeId 0, any object in joined
                // status counts; otherwise only objects parked on the previous node in its final
                // status count.
                notCompleted++;
            }
        }
        Map<String, Integer> countMap = new HashMap<>(4);
        countMap.put("notcompletedCount", notCompleted);
        countMap.put("completedCount", completed);
        return countMap;
    }

    /**
     * 节点的“进行中”或“已完成”列表是否有数据：在该节点已开始处理（非待处理）的未退出对象，或流程记录中完成过该节点的对象
     */
    public boolean isExistHaveInHandCompleteAssess(Long activityId, Long nodeId) {
        // Exited objects are filtered in the loop rather than in the query, so they are loaded but
        // cannot produce true.
        DynamicObject[] evalObjs = this.evalObjEntityService.query("id,assessstaus,nodestatus", new QFilter[]{
                new QFilter("activity", "=", activityId), new QFilter("assessnode", "=", nodeId)});
        for (DynamicObject evalObj : evalObjs) {
            // Any node status except "10" counts here, so the first such non-exited object ends
            // the search with true.
            if (!AssessStausEnum.Exited.getStatus().equals(evalObj.getString("assessstaus"))
                    && !"10".equals(evalObj.getString("nodestatus"))) {
                return true;
            }
        }
        // Otherwise falls back to node records: true if any object ever reached this node's final
        // status, even if it has since moved on or exited. A node with no final status yields
        // false.
        AssessNodeStatusEnum doneStatus = AssessNodeStatusEnum.getLastNodeStatus(nodeId);
        return doneStatus != null
                && !new ActivityObjRecordEntityService().queryEvalObjIdByActivityIdAndNode(activityId, doneStatus).isEmpty();
    }

    public DynamicObject[] queryActEvalObjByIds(List<Long> evalObjIds) {
        return this.evalObjEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", evalObjIds)});
    }

    private boolean isWaitingStatus(AssessNodeStatusEnum statusEnum) {
        // These two statuses are counted from the previous node rather than by matching an
        // object's current status.
        return statusEnum == AssessNodeStatusEnum.TO_BE_EVALUATED || statusEnum == AssessNodeStatusEnum.TO_BE_CONFIRMED;
    }

    private AssessNodeStatusEnum getWaitingStatus(Long nodeId) {
        // Evaluation maps to to-be-evaluated and confirmation to to-be-confirmed; every other node
        // returns null.
        if (Objects.equals(nodeId, NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
            return AssessNodeStatusEnum.TO_BE_EVALUATED;
        }
        if (Objects.equals(nodeId, NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
            return AssessNodeStatusEnum.TO_BE_CONFIRMED;
        }
        return null;
    }

    /**
     * 等待进入第 nodeIndex 个节点的评估对象数
     */
    private int countWaiting(Long activityId, DynamicObject[] evalObjs, int nodeIndex) {
        // Treats the shown entries as one-based flow order, so the node before the nodeIndex-th
        // one is at list position nodeIndex-2.
        List<DynamicObject> nodeEntries = new AssessActivityEntityService().getShowNodeEntries(activityId);
        // nodeIndex 0 or 1, or an index past the list, leaves preNodeId at 0; e.g. nodeIndex 3
        // with five entries reads position 1, the second shown node.
        long preNodeId = nodeIndex > 1 && nodeIndex - 2 < nodeEntries.size()
                ? nodeEntries.get(nodeIndex - 2).getLong("node.id") : 0L;
        int count = 0;
        for (DynamicObject evalObj : evalObjs) {
            if (preNodeId == 0L) {
                // With no predecessor, every non-exited object still in joined status counts as
                // waiting.
                if (AssessStausEnum.JOINED.getStatus().equals(evalObj.getString("assessstaus"))) {
                    count++;
                }
            } else if (evalObj.getLong("assessnode.id") == preNodeId && evalObj.getInt("nodeindex") == nodeIndex - 1
                    && Objects.equals(evalObj.getString("nodestatus"),
                    AssessNodeStatusEnum.getLastNodeStatus(preNodeId).getStatus())) {
                // Counted only when the object sits on the previous node, at step nodeIndex-1, in
                // that node's final status; e.g. nodeIndex 3 requires nodeindex 2 on the second
                // shown node.
                count++;
            }
        }
        return count;
    }
}
