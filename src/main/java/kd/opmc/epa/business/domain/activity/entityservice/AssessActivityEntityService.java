/*
 * Reads and saves assessment activities and resolves each activity's performance workflow. The
 * activity's own workflow is used, or the execution plan's when the activity has none.
 * getShowNodeEntries turns that workflow into the ordered list of shown nodes. The node membership
 * and previous-node queries are built on top of that list.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核活动（epa_activity）实体服务
 */
public class AssessActivityEntityService {

    /** 考核活动 */
    public static final String ENTITY_ACTIVITY = "epa_activity";

    /** 绩效流程 */
    private static final String ENTITY_PERF_WORKFLOW = "epa_perfworkflow";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_ACTIVITY);

    public boolean isExists(Long activityId) {
        // A null id returns false without querying.
        return activityId != null && this.serviceHelper.isExists(activityId);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return this.serviceHelper.loadDynamicObjectArray(filters);
    }

    /**
     * 查询考核活动并按一个字段排序，orderBy 形如 "modifytime desc"
     */
    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        DynamicObject[] activities = this.serviceHelper.loadDynamicObjectArray(filters);
        // The sort text is split on whitespace. Only the first token, used as the field, and the
        // second, used as the direction, are read.
        String[] order = orderBy == null ? new String[0] : orderBy.trim().split("\\s+");
        // A null or blank sort returns the activities in the order they were loaded.
        if (order.length == 0 || order[0].isEmpty()) {
            return activities;
        }
        // Activities are sorted in memory by the raw field value, which must be Comparable. Null
        // values come first.
        Comparator<DynamicObject> comparator = Comparator.comparing(
                activity -> (Comparable) activity.get(order[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
        if (order.length > 1 && "desc".equalsIgnoreCase(order[1])) {
            // Reversing for "desc" also moves null values to the end.
            comparator = comparator.reversed();
        }
        Arrays.sort(activities, comparator);
        return activities;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return this.serviceHelper.query(selectProperties, filters);
    }

    public DynamicObject queryOne(Long activityId) {
        return this.serviceHelper.loadSingle(activityId);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return this.serviceHelper.queryOne(selectProperties, filters);
    }

    /**
     * 查询考核活动的考核表和执行计划，其 id 另以 assessform_id、executescheme_id 给出
     */
    public DynamicObject queryAssessFormByActivity(Long activityId) {
        DynamicObject activity = this.serviceHelper.queryOne("id,assessform,executescheme", activityId);
        if (activity != null) {
            // The ids are stored as separate flat values, so callers can read them without going
            // through the references.
            activity.set("assessform_id", activity.getLong("assessform.id"));
            activity.set("executescheme_id", activity.getLong("executescheme.id"));
        }
        return activity;
    }

    /**
     * 查询考核活动的评分与等级配置：考核表、绩效流程（活动未设置时取执行计划的绩效流程）
     */
    public DynamicObject queryScoreAndLevelConfigByActivity(Long activityId) {
        DynamicObject activity = this.serviceHelper.queryOne(
                "id,name,assessform,perfworkflow,executescheme,executescheme.perfworkflow", activityId);
        // An activity without its own workflow takes over the one on its execution plan. A
        // workflow set on the activity is left as it is.
        if (activity != null && activity.getLong("perfworkflow.id") == 0L) {
            activity.set("perfworkflow", activity.get("executescheme.perfworkflow"));
        }
        return activity;
    }

    /**
     * 查询考核活动，绩效流程带出其节点分录
     */
    public DynamicObject queryActivityPAssessNode(Long activityId) {
        DynamicObject activity = this.queryOne(activityId);
        if (activity == null) {
            return null;
        }
        DynamicObject perfWorkFlow = this.loadPerfWorkFlow(activity);
        // A workflow that cannot be resolved leaves the activity's own field unchanged rather than
        // cleared.
        if (perfWorkFlow != null) {
            activity.set("perfworkflow", perfWorkFlow);
        }
        return activity;
    }

    /**
     * 考核活动的绩效流程中是否有该节点（显示的节点）
     */
    public boolean judgeIsExistSpecifiedActivity(Long activityId, Long nodeId) {
        // True only if the node is among the workflow's shown nodes.
        return this.judgeIsExistSpecifiedActivitys(activityId, Arrays.asList(nodeId)).contains(nodeId);
    }

    /**
     * 返回给定节点中考核活动的绩效流程包含（且显示）的节点
     */
    public List<Long> judgeIsExistSpecifiedActivitys(Long activityId, List<Long> nodeIdList) {
        // The input order is kept, and duplicates in the input stay in the result. Nodes that are
        // hidden, or missing from the workflow, are dropped.
        Set<Long> flowNodeIds = this.getShowNodeEntries(activityId).stream()
                .map(entry -> entry.getLong("node.id")).collect(Collectors.toSet());
        return nodeIdList.stream().filter(flowNodeIds::contains).collect(Collectors.toList());
    }

    /**
     * 绩效流程中该节点的前一个显示节点，没有时为 0
     */
    public Long queryPreNodeIdByActivityIdNodeId(Long activityId, Long nodeId) {
        List<DynamicObject> nodeEntries = this.getShowNodeEntries(activityId);
        for (int i = 0; i < nodeEntries.size(); i++) {
            // Only shown nodes count. With shown nodes A, B, C, asking for C gives B, while asking
            // for A, or for a node not shown, gives 0.
            if (nodeEntries.get(i).getLong("node.id") == nodeId && i > 0) {
                return nodeEntries.get(i - 1).getLong("node.id");
            }
        }
        return 0L;
    }

    /**
     * 考核活动的绩效流程：活动自己的，没有时取执行计划的
     */
    public DynamicObject loadPerfWorkFlow(DynamicObject activity) {
        long perfWorkFlowId = activity.getLong("perfworkflow.id");
        if (perfWorkFlowId == 0L) {
            // Falls back to the execution plan's workflow. If neither exists there is no workflow,
            // and null is returned.
            perfWorkFlowId = activity.getLong("executescheme.perfworkflow.id");
        }
        if (perfWorkFlowId == 0L) {
            return null;
        }
        return new HRBaseServiceHelper(ENTITY_PERF_WORKFLOW).loadSingle(perfWorkFlowId);
    }

    /**
     * 考核活动绩效流程中显示的节点分录，按顺序
     */
    public List<DynamicObject> getShowNodeEntries(Long activityId) {
        DynamicObject activity = activityId == null ? null : this.queryOne(activityId);
        DynamicObject perfWorkFlow = activity == null ? null : this.loadPerfWorkFlow(activity);
        // A null id, a missing activity and a missing workflow all give an empty list.
        if (perfWorkFlow == null) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection entries = perfWorkFlow.getDynamicObjectCollection("entryentity");
        // Hidden nodes are left out, and the rest are ordered by their entry sequence.
        return entries.stream().filter(entry -> entry.getBoolean("isshow"))
                .sorted(Comparator.comparingInt(entry -> entry.getInt("seq")))
                .collect(Collectors.toList());
    }

    public void save(DynamicObject[] activities) {
        this.serviceHelper.save(activities);
    }
}
