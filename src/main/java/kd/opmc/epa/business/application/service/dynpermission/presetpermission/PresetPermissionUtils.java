/*
 * Generates preset dynamic permissions for an execute scheme. PresetContext.of loads the perf
 * workflow, the assess form with its area configurations, and the def nodes and roles of every
 * flow named in the workflow's flow entries. setDynamicPermissionConfigVO then fills the four maps
 * of a new VO for each def node and for the shown result-confirm and evaluation-complete nodes.
 * processNodeContentArea and the ExcludeSummary method rebuild one node's content areas from a
 * fresh context; contentAreas merges ContentAreaUtils output into one renumbered list, and
 * scopeAreas picks one show area per score content.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;

/**
 * 为考核执行计划生成预置的动态权限：绩效流程各考核节点所用流程的每个节点、以及结果确认与考核完成节点，
 * 按节点类型给出考核表各区域、字段的预置权限与评分展示范围
 */
public final class PresetPermissionUtils {

    private static final String ENTITY_PERF_WORKFLOW = "epa_perfworkflow";

    private static final String ENTITY_ASSESS_FORM = "epa_assessform";

    private static final String ENTITY_WORKFLOW = "pbs_workflow";

    private static final String ENTITY_DEF_NODE = "pbs_flowdefnode";

    private static final String ENTITY_DEF_ROLE = "pbs_flowdefrole";

    private static final String ENTITY_SCORE_CONTENT = "epa_scorecontent";

    private static final String ENTITY_SCORE_SHOW_AREA = "epa_scoreshowarea";

    private PresetPermissionUtils() {
    }

    public static DynamicPermissionConfigVO setDynamicPermissionConfigVO(DynamicObject executeScheme) {
        // Builds a fresh context for each call; callers handling several schemes with the same
        // workflow and form can build one PresetContext and use the two-argument form.
        return setDynamicPermissionConfigVO(executeScheme,
                PresetContext.of(executeScheme.getLong("perfworkflow.id"), executeScheme.getLong("assessform.id")));
    }

    /**
     * 按预置上下文为执行计划生成动态权限；执行计划没有绩效流程或考核表时返回 null
     */
    public static DynamicPermissionConfigVO setDynamicPermissionConfigVO(DynamicObject executeScheme,
            PresetContext presetContext) {
        // Callers must handle the null return.
        if (presetContext.perfWorkflow == null || presetContext.assessForm == null) {
            return null;
        }
        DynamicPermissionConfigVO configVO = new DynamicPermissionConfigVO();
        configVO.setPermissionName(executeScheme.getString("name"));
        // The number is the scheme id with "-1" appended, e.g. scheme 1001 gives "1001-1".
        configVO.setPermissionNumber(executeScheme.getLong("id") + "-1");
        configVO.setExcuteScheme(executeScheme);
        configVO.setAssessForm(presetContext.assessForm);
        configVO.setPerfWorkflow(presetContext.perfWorkflow);
        // Each def node is keyed by its own id and mapped to the assess node of its flow entry,
        // which processNodeContentArea later uses to recognise def nodes. If two flow entries use
        // the same flow, its def node ids repeat and the later entry's values replace the earlier
        // ones in the three node maps.
        for (FlowNode flowNode : presetContext.flowNodes) {
            long defNodeId = flowNode.defNode.getLong("id");
            configVO.getContentAreaEntriesMap().put(defNodeId,
                    presetContext.contentAreas(flowNode.assessNodeId, flowNode.defNode.getLong("nodetype.id"),
                            defNodeId, false));
            configVO.getScopeAreaEntriesMap().put(defNodeId, presetContext.scopeAreas(flowNode.assessNodeId));
            configVO.getFlowNodeWithAssnodeMap().put(defNodeId, flowNode.assessNodeId);
            configVO.getWorkflowIdDefNodeIdsMap().computeIfAbsent(flowNode.flowId, key -> new HashSet<>(16))
                    .add(defNodeId);
        }
        // These nodes have no def node, so they are keyed by their own assess node id with type 0,
        // mapped to themselves and left out of the workflow map.
        for (Long assessNodeId : presetContext.shownActivityNodes()) {
            configVO.getContentAreaEntriesMap().put(assessNodeId,
                    presetContext.contentAreas(assessNodeId, 0L, 0L, false));
            configVO.getScopeAreaEntriesMap().put(assessNodeId, presetContext.scopeAreas(assessNodeId));
            configVO.getFlowNodeWithAssnodeMap().put(assessNodeId, assessNodeId);
        }
        return configVO;
    }

    /**
     * 结果确认、考核完成节点除汇总信息区外的区域预置权限（员工信息区在前，其后各区域依次排在汇总信息区之后）
     */
    public static List<ContentAreaEntry> processResultAndCompleteContentAreaExcludeSummary(
            DynamicPermissionConfigVO configVO, long assessFormId, Long activityNodeId) {
        // A VO without a workflow passes id 0; passing true makes contentAreas leave seq 2 free
        // after the first area, so numbering runs 1, 3, 4 and on.
        long perfWorkflowId = configVO.getPerfWorkflow() == null ? 0L : configVO.getPerfWorkflow().getLong("id");
        return PresetContext.of(perfWorkflowId, assessFormId).contentAreas(activityNodeId, 0L, 0L, true);
    }

    /**
     * 某个节点的预置区域权限：流程节点定义按其考核节点与节点类型，考核节点（结果确认、考核完成）按节点本身
     */
    public static List<ContentAreaEntry> processNodeContentArea(DynamicPermissionConfigVO configVO, long assessFormId,
            Long nodeId) {
        long perfWorkflowId = configVO.getPerfWorkflow() == null ? 0L : configVO.getPerfWorkflow().getLong("id");
        // Nodes missing from the map map to themselves and count as assess nodes; only def nodes
        // are loaded, for their node type. E.g. def node 501 mapped to assess node 20 yields
        // contentAreas(20, its type, 501), while assess node 20 yields contentAreas(20, 0, 0).
        // Each call builds a full new context, reloading workflow, form, def nodes and roles.
        Long assessNodeId = configVO.getFlowNodeWithAssnodeMap().getOrDefault(nodeId, nodeId);
        DynamicObject defNode = assessNodeId.equals(nodeId) ? null
                : BusinessDataServiceHelper.loadSingle(nodeId, ENTITY_DEF_NODE);
        long nodeTypeId = defNode == null ? 0L : defNode.getLong("nodetype.id");
        return PresetContext.of(perfWorkflowId, assessFormId).contentAreas(assessNodeId, nodeTypeId,
                defNode == null ? 0L : nodeId, false);
    }

    /**
     * 预置的素材：绩效流程、考核表及其区域配置、流程节点与角色、评分展示范围。同一绩效流程与考核表的多个执行计划共用一份
     */
    public static final class PresetContext {

        private DynamicObject perfWorkflow;

        private DynamicObject assessForm;

        /**
         * These start as empty instances and are replaced only when the assess form loads.
         */
        private DynamicObjectCollection areaConfEntries = new DynamicObjectCollection();

        private AreaCollBO areaCollBO = new AreaCollBO();

        private EmpSumBO empSumBO = new EmpSumBO();

        /**
         * Filled only by loadFlowNodes, in flow entry order and entryseq order within a flow;
         * roleMap and nodeMap are keyed by def node id.
         */
        private final List<FlowNode> flowNodes = new ArrayList<>(10);

        private final Map<Long, List<DynamicObject>> roleMap = new HashMap<>(16);

        private final Map<Long, DynamicObject> nodeMap = new HashMap<>(16);

        private PresetContext() {
        }

        public static PresetContext of(Long perfWorkflowId, Long assessFormId) {
            PresetContext context = new PresetContext();
            // Null ids skip loading; flow nodes and roles are read only when the workflow was
            // found.
            context.perfWorkflow = perfWorkflowId == null ? null
                    : BusinessDataServiceHelper.loadSingle(perfWorkflowId, ENTITY_PERF_WORKFLOW);
            context.assessForm = assessFormId == null ? null
                    : BusinessDataServiceHelper.loadSingle(assessFormId, ENTITY_ASSESS_FORM);
            if (context.assessForm != null) {
                context.areaConfEntries = context.assessForm.getDynamicObjectCollection("areaconfentry");
                context.areaCollBO = PresetUtils.getAreaCollBo(context.areaConfEntries);
                context.empSumBO = PresetUtils.setEmpAndSum(context.assessForm);
            }
            if (context.perfWorkflow != null) {
                context.loadFlowNodes();
            }
            return context;
        }

        /**
         * 绩效流程各考核节点（flowentry：passnode、flowid）所用流程的节点定义及其角色
         */
        private void loadFlowNodes() {
            for (DynamicObject flowEntry : this.perfWorkflow.getDynamicObjectCollection("flowentry")) {
                long flowId = flowEntry.getLong("flowid");
                // A zero flow id or a workflow that does not load skips the flow entry.
                DynamicObject workflow = flowId == 0L ? null : BusinessDataServiceHelper.loadSingle(flowId, ENTITY_WORKFLOW);
                if (workflow == null) {
                    continue;
                }
                List<Long> procIds = workflow.getDynamicObjectCollection("entryentity").stream()
                        .map(entry -> entry.getLong("flowdefproc.id")).collect(Collectors.toList());
                // Def nodes of all processes of the flow are read in one query, with only id and
                // node type selected, ordered by entryseq.
                DynamicObject[] defNodes = BusinessDataServiceHelper.load(ENTITY_DEF_NODE, "id,nodetype",
                        new QFilter[] {new QFilter("defproc", "in", procIds)}, "entryseq");
                for (DynamicObject defNode : defNodes) {
                    this.flowNodes.add(new FlowNode(flowEntry.getLong("passnode.id"), flowId, defNode));
                    this.nodeMap.put(defNode.getLong("id"), defNode);
                }
            }
            List<Long> defNodeIds = new ArrayList<>(this.nodeMap.keySet());
            // Roles for all collected def nodes are read in one query in roleseq order and grouped
            // by def node; the query is skipped when there are no def nodes.
            if (!defNodeIds.isEmpty()) {
                for (DynamicObject role : BusinessDataServiceHelper.load(ENTITY_DEF_ROLE, "id,defnode,reviewercanedit,confjson",
                        new QFilter[] {new QFilter("defnode", "in", defNodeIds)}, "roleseq")) {
                    this.roleMap.computeIfAbsent(role.getLong("defnode.id"), key -> new ArrayList<>(10)).add(role);
                }
            }
        }

        /**
         * 绩效流程中显示的、不走流程的考核节点：结果确认、考核完成
         */
        private List<Long> shownActivityNodes() {
            // Called only after setDynamicPermissionConfigVO has checked the workflow is non-null;
            // the result keeps the fixed order confirm then complete, whatever the entry order.
            List<Long> shown = this.perfWorkflow.getDynamicObjectCollection("entryentity").stream()
                    .filter(entry -> entry.getBoolean("isshow")).map(entry -> entry.getLong("node.id"))
                    .collect(Collectors.toList());
            return Arrays.asList(PassNodeConstants.CONFIRM_PERFRESULT, PassNodeConstants.EVALUATION_COMPLETED).stream()
                    .filter(shown::contains).collect(Collectors.toList());
        }

        private List<ContentAreaEntry> contentAreas(Long assessNodeId, long nodeTypeId, long defNodeId,
                boolean afterSummaryInfo) {
            List<ContentAreaEntry> others = new ArrayList<>(10);
            ContentAreaUtils.processOthersArea(others, this.areaConfEntries, assessNodeId, this.areaCollBO, defNodeId,
                    nodeTypeId, this.roleMap, this.nodeMap);
            List<ContentAreaEntry> empAndSum = new ArrayList<>(2);
            ContentAreaUtils.processEmpAndSumArea(empAndSum, this.empSumBO, assessNodeId, nodeTypeId, defNodeId,
                    this.roleMap, this.nodeMap);
            List<ContentAreaEntry> areas = new ArrayList<>(empAndSum.size() + others.size());
            // The employee area (seq 0) goes first, then the other areas by form seq, then the
            // summary area at seq 100.
            empAndSum.stream().filter(area -> area.getSeq() == 0).forEach(areas::add);
            others.sort(Comparator.comparingInt(ContentAreaEntry::getSeq));
            areas.addAll(others);
            empAndSum.stream().filter(area -> area.getSeq() != 0).forEach(areas::add);
            // 序号：员工信息区为 1，其余依次；排在汇总信息区（序号 2）之后时从 3 起
            int seq = 1;
            for (ContentAreaEntry area : areas) {
                area.setSeq(seq);
                // The gap follows whatever area comes first, even with no employee area. Example
                // with four areas: false gives 1, 2, 3, 4 and true gives 1, 3, 4, 5.
                seq += seq == 1 && afterSummaryInfo ? 2 : 1;
            }
            return areas;
        }

        /**
         * 每个评分内容取其第一个适用于该考核节点的展示范围（评估节点用评估节点的范围，其余用通用范围）
         */
        private List<ScopeAreaEntry> scopeAreas(Long assessNodeId) {
            // Only the evaluate-performance node queries ranges under its own id; every other node
            // queries those stored under assess node 0.
            long scopeNode = PassNodeConstants.EVALUATE_PERF.equals(assessNodeId) ? assessNodeId : 0L;
            Map<Long, DynamicObject> firstShowArea = new LinkedHashMap<>(16);
            for (DynamicObject showArea : BusinessDataServiceHelper.load(ENTITY_SCORE_SHOW_AREA, "id,scorecontent",
                    new QFilter[] {new QFilter("assessnode", "=", scopeNode)}, "index")) {
                // Ranges arrive in index order and putIfAbsent keeps the first per score content.
                firstShowArea.putIfAbsent(showArea.getLong("scorecontent.id"), showArea);
            }
            List<ScopeAreaEntry> scopes = new ArrayList<>(10);
            int seq = 1;
            // Score contents are loaded in index order; contents without a range are skipped and
            // seq counts only kept ones, e.g. contents A, B, C with no range for B give A seq 1
            // and C seq 2.
            for (DynamicObject content : BusinessDataServiceHelper.load(ENTITY_SCORE_CONTENT, "id", null, "index")) {
                DynamicObject showArea = firstShowArea.get(content.getLong("id"));
                if (showArea != null) {
                    ScopeAreaEntry scope = new ScopeAreaEntry();
                    scope.setScoreContentId(content.getLong("id"));
                    scope.setScoreShowAreaId(showArea.getLong("id"));
                    scope.setSeq(seq++);
                    scopes.add(scope);
                }
            }
            return scopes;
        }
    }

    /**
     * 考核节点所用流程中的一个节点定义
     */
    private static final class FlowNode {

        /**
         * assessNodeId is the flow entry's passnode.id and flowId the workflow the def node
         * belongs to.
         */
        private final Long assessNodeId;

        private final Long flowId;

        private final DynamicObject defNode;

        private FlowNode(Long assessNodeId, Long flowId, DynamicObject defNode) {
            this.assessNodeId = assessNodeId;
            this.flowId = flowId;
            this.defNode = defNode;
        }
    }
}
