/*
 * Manages the evaluation objects of assessment activities and reads the runtime data of their
 * workflows. Object queries go through the shared entityService and filter by activity, assessment
 * status and node, with statistics and grouping done in memory over the loaded rows. Workflow data
 * comes from the runtime process, node, role and task entities, loaded through loadRows with a
 * single filter. These link back to objects through actevalobj on tasks and evalflowins on
 * objects. Reminders find the running processes of the given objects, then their waiting or
 * processing tasks, and send one to-do message per task. The export methods pair each object with
 * its tasks through queryEvalTasks.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entity.AcrossEvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.utils.TodoMsgUtils;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

/**
 * 评估对象管理应用服务：考核活动中评估对象的加入、分组、统计，及其制定、评估流程的运行信息（节点、任务、处理人、催办）
 */
public class ActEvalObjManageApplicationService {

    private static final String ENTITY_WORKFLOW = "pbs_workflow";

    private static final String ENTITY_FLOW_DEF_PROC = "pbs_flowdefproc";

    private static final String ENTITY_FLOW_RU_PROC = "pbs_flowruproc";

    private static final String ENTITY_FLOW_RU_NODE = "pbs_flowrunode";

    private static final String ENTITY_FLOW_RU_ROLE = "pbs_flowrurole";

    private static final String ENTITY_FLOW_RU_TASK = "pbs_flowrutask";

    private static final String ENTITY_PERF_LEVEL = "hbss_perflevel";

    /** 评估流程 */
    private static final String WORKFLOW_TYPE_EVAL = "2";

    /** 面谈流程 */
    private static final String WORKFLOW_TYPE_INTERVIEW = "3";

    /**
     * Shared loader and saver for evaluation objects; every other entity is read through a fresh
     * helper.
     */
    private final ActivityEvaluationObjectEntityService entityService = new ActivityEvaluationObjectEntityService();

    public DynamicObject queryByPkValue(Long evalObjId) {
        return this.entityService.loadSingle(evalObjId);
    }

    public DynamicObject queryByPkValue(long evalObjId) {
        return this.queryByPkValue(Long.valueOf(evalObjId));
    }

    public DynamicObject[] queryByPkValues(Object[] evalObjIds) {
        return this.entityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", evalObjIds)});
    }

    public Map<Long, DynamicObject> queryEvalObjById(List<Long> evalObjIds) {
        // If the same id appears twice, the last object wins, so building the map never throws on
        // duplicates.
        return Arrays.stream(this.entityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", evalObjIds)}))
                .collect(Collectors.toMap(evalObj -> evalObj.getLong("id"), Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 考核活动中参与考核（未退出）的评估对象
     */
    public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
        // Every status other than exited is returned, including completed.
        return this.entityService.loadDynamicObjectArray(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())});
    }

    public boolean isExitActivityObjByActivity(Long activityId) {
        return this.entityService.isExists(new QFilter[]{new QFilter("activity", "=", activityId)});
    }

    /**
     * 待制定（已加入）的评估对象
     */
    public DynamicObject[] queryToBeFormulateObjs(Long activityId) {
        return this.entityService.loadDynamicObjectArray(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessstaus", "=", AssessStausEnum.JOINED.getStatus())});
    }

    /**
     * 待评估的评估对象：停在流程中前一个节点已完成状态的对象（前面没有节点时为已加入的对象）
     */
    public DynamicObject[] queryToBeEvalObjs(Long activityId, Object nodeIndex) {
        // A null nodeIndex becomes 0, and a non-numeric value throws NumberFormatException.
        int index = nodeIndex == null ? 0 : Integer.parseInt(String.valueOf(nodeIndex));
        // With nodeIndex 3, the 2nd shown node is looked up. With nodeIndex 0 or 1 there is no
        // previous node, so the joined objects are returned instead.
        long preNodeId = index > 1 ? this.getNodeIdByActIdAndIndex(activityId, Integer.valueOf(index - 1)) : 0L;
        if (preNodeId == 0L) {
            return this.queryToBeFormulateObjs(activityId);
        }
        // If the previous node has no last-status value, the status condition compares against an
        // empty string.
        AssessNodeStatusEnum preDone = AssessNodeStatusEnum.getLastNodeStatus(preNodeId);
        // An object matches only if it sits at the previous node id and index, in that node's last
        // status, and is still in progress.
        return this.entityService.loadDynamicObjectArray(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessnode", "=", preNodeId), new QFilter("nodeindex", "=", index - 1),
                new QFilter("nodestatus", "=", preDone == null ? "" : preDone.getStatus()),
                new QFilter("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus())});
    }

    /**
     * 考核活动绩效流程中第 index 个显示节点的 id，没有时为 0
     */
    public long getNodeIdByActIdAndIndex(Long activityId, Integer index) {
        List<DynamicObject> nodeEntries = new AssessActivityEntityService().getShowNodeEntries(activityId);
        // The index is 1-based over the shown node entries, and a null or out-of-range index
        // returns 0. With 4 entries, index 4 gives the last entry's node id and index 5 gives 0.
        return index == null || index < 1 || index > nodeEntries.size() ? 0L : nodeEntries.get(index - 1).getLong("node.id");
    }

    /**
     * 在某节点某状态的评估对象；isComplete 时也包括到过该节点该状态、已往后走的对象
     */
    public DynamicObject[] getActObjIds(Long activityId, Integer nodeIndex, Long nodeId, String nodeStatus, boolean isComplete) {
        // The base match is activity, node and node status; a non-null nodeIndex narrows it
        // further.
        QFilter filter = new QFilter("activity", "=", activityId).and("assessnode", "=", nodeId)
                .and("nodestatus", "=", nodeStatus);
        if (nodeIndex != null) {
            filter.and("nodeindex", "=", nodeIndex);
        }
        if (isComplete) {
            // If no enum value matches the node and status pair, the history lookup falls back to
            // EVALUATED.
            List<Long> passedIds = new ActivityObjRecordEntityService()
                    .queryEvalObjIdByActivityIdAndNode(activityId, AssessNodeStatusEnum.getEnumByIdAndStatus(nodeId, nodeStatus) == null
                            ? AssessNodeStatusEnum.EVALUATED : AssessNodeStatusEnum.getEnumByIdAndStatus(nodeId, nodeStatus));
            // Objects whose history records show they passed through this node status are added by
            // id through an or condition.
            filter.or(new QFilter("id", "in", passedIds));
        }
        return this.entityService.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * 各考核活动评估对象按考核状态的数量
     */
    public Map<Long, ActObjStatBo> countActObjStatusByActivityIds(List<Long> activityIds) {
        Map<Long, ActObjStatBo> statMap = new HashMap<>(activityIds.size());
        // Only the id, activity and status columns are read. Exited objects are skipped, so an
        // activity whose objects have all exited gets no map entry.
        for (DynamicObject evalObj : this.entityService.query("id,activity,assessstaus",
                new QFilter[]{new QFilter("activity", "in", activityIds)})) {
            String status = evalObj.getString("assessstaus");
            if (AssessStausEnum.Exited.getStatus().equals(status)) {
                continue;
            }
            ActObjStatBo stat = statMap.computeIfAbsent(evalObj.getLong("activity.id"), id -> new ActObjStatBo());
            // all counts every non-exited object, whatever its status. For example, the statuses
            // joined, joined, completed and exited give all 3, joined 2 and completed 1.
            stat.setAll(stat.getAll() + 1);
            if (AssessStausEnum.JOINED.getStatus().equals(status)) {
                stat.setJoined(stat.getJoined() + 1);
            } else if (AssessStausEnum.HAVE_IN_HAND.getStatus().equals(status)) {
                stat.setHaveInHand(stat.getHaveInHand() + 1);
            } else if (AssessStausEnum.COMPLETED.getStatus().equals(status)) {
                stat.setCompleted(stat.getCompleted() + 1);
            }
        }
        return statMap;
    }

    /**
     * 变更评估对象的考核组（活动中已有该考核组时才变更）
     */
    public void updateAssessObjGroup(Long activityId, long groupId, Object[] evalObjIds) {
        // Only objects belonging to the given activity are loaded, so ids from other activities
        // are ignored without error.
        DynamicObject[] evalObjs = this.entityService.loadDynamicObjectArray(new QFilter[]{
                new QFilter("id", "in", evalObjIds), new QFilter("activity", "=", activityId)});
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("assgroup", groupId);
            // modifytime is set by hand in the same pass that changes the group.
            evalObj.set("modifytime", new Date());
        }
        this.entityService.save(evalObjs);
    }

    /**
     * 把录入的评估对象（绩效档案 perffile、考核组 group）加入考核活动（已在活动中的跳过）
     */
    public void saveAssessObjectWithInput(IFormView view, DynamicObject activity, DynamicObjectCollection inputRows) {
        HRBaseServiceHelper perffileHelper = new HRBaseServiceHelper("pmd_perffile");
        List<DynamicObject> perffiles = new ArrayList<>(inputRows.size());
        Map<Long, Object> groups = new HashMap<>(inputRows.size());
        for (DynamicObject row : inputRows) {
            // One load per input row; rows whose performance file does not exist are skipped
            // without error.
            DynamicObject perffile = perffileHelper.loadSingle(row.getLong("perffile.id"));
            if (perffile != null) {
                perffiles.add(perffile);
                // Keyed by file id, so a file listed twice keeps the group id of its last row.
                groups.put(perffile.getLong("id"), row.getLong("group.id"));
            }
        }
        // The domain service performs the join using the loaded files and the group map keyed by
        // file id.
        new ActivityEvaluationObjectDomainService().joinActivity(activity, perffiles, groups);
    }

    /**
     * 员工对应的系统用户 id
     */
    public List<Long> getUserIdsByEmployeeIds(List<Long> employeeIds) {
        // Only the map values are returned, so the results cannot be matched back to employee ids.
        return new ArrayList<>(OPMCEmployeeServiceImpl.getInstance().queryUserIdsByEmployeeIds(employeeIds).values());
    }

    /**
     * 检查系统用户是否可用：不存在、未启用或已禁用的用户给出 code "-1" 及原因，可用的为 "1"
     */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIds) {
        List<FlowCommonResultBo> results = new ArrayList<>(userIds.size());
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
        for (Long userId : userIds) {
            // One load per user id; results keep the input order, with exactly one entry per id.
            DynamicObject user = userHelper.loadSingle(userId);
            // A missing user fails with its id in the message. An existing user fails when not
            // enabled or when forbidden, and is named by user name in the message.
            if (user == null || !user.getBoolean("enable") || user.getBoolean("isforbidden")) {
                results.add(new FlowCommonResultBo("-1", ResManager.loadKDString("所选人员“{0}”的系统账号已禁用或已失效，请重新选择。",
                        "ActEvalObjManageApplicationService_0", "opmc-epa-business", user == null ? userId : user.getString("name"))));
            } else {
                results.add(new FlowCommonResultBo("1", ""));
            }
        }
        return results;
    }

    /**
     * 运行角色的处理人（系统用户，与处理人字段同为 bos_user）
     */
    public List<DynamicObject> getEvaluatoies(Long ruRoleId) {
        Set<Long> userIds = Arrays.stream(this.loadRows(ENTITY_FLOW_RU_TASK, new QFilter("flowrurole", "=", ruRoleId)))
                .map(task -> task.getLong("handler.id")).filter(id -> id != 0L).collect(Collectors.toSet());
        return Arrays.asList(this.loadRows("bos_user", new QFilter("id", "in", userIds)));
    }

    /**
     * 任务的协办人（协办任务的处理人），键为主任务 id
     */
    public Map<Long, List<Long>> getTaskCooperatorIds(List<Long> taskIds) {
        // Only cooperation tasks are included, so a host task with none is absent from the map. A
        // handler with several cooperation tasks on one host appears more than once in its list.
        return Arrays.stream(this.loadRows(ENTITY_FLOW_RU_TASK, new QFilter("hosttask", "in", taskIds).and("iscotask", "=", Boolean.TRUE)))
                .collect(Collectors.groupingBy(task -> task.getLong("hosttask.id"),
                        Collectors.mapping(task -> task.getLong("handler.id"), Collectors.toList())));
    }

    /**
     * 为交叉评分指标的运行角色添加评估人（系统用户，页面已由所选员工换得）：每人一条待处理任务，已有任务的人不重复添加
     */
    public List<AssignHandlerVO> addEvalPersonCross(List<AssignHandlerParamDTO> params) {
        List<AssignHandlerVO> results = new ArrayList<>(params.size());
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(ENTITY_FLOW_RU_TASK);
        for (AssignHandlerParamDTO param : params) {
            AssignHandlerVO vo = new AssignHandlerVO();
            // The role and its node are loaded one at a time for each parameter.
            DynamicObject role = new HRBaseServiceHelper(ENTITY_FLOW_RU_ROLE).loadSingle(param.getRoleId());
            DynamicObject node = role == null ? null : new HRBaseServiceHelper(ENTITY_FLOW_RU_NODE).loadSingle(role.getLong("flowrunode.id"));
            List<Long> userIds = param.getHandlerIds() == null ? new ArrayList<>(0) : param.getHandlerIds();
            // A missing role or node, or an empty handler list, records a failure for this
            // parameter and moves on without saving anything.
            if (node == null || userIds.isEmpty()) {
                vo.setSuccess(false);
                vo.setErrorMessage(node == null ? ResManager.loadKDString("评估流程的角色不存在，不支持添加评估人。",
                        "ActEvalObjManageApplicationService_1", "opmc-epa-business")
                        : ResManager.loadKDString("所选评估人没有可用的系统账号。", "ActEvalObjManageApplicationService_6", "opmc-epa-business"));
                results.add(vo);
                continue;
            }
            // Handlers who already hold a task on this role are skipped, so repeating the call
            // does not add them again.
            Set<Long> existHandlers = Arrays.stream(this.loadRows(ENTITY_FLOW_RU_TASK, new QFilter("flowrurole", "=", param.getRoleId())))
                    .map(task -> task.getLong("handler.id")).collect(Collectors.toSet());
            // When the node status is "20", new tasks start as waiting with a start time;
            // otherwise they are not active and have no start time.
            boolean running = "20".equals(node.getString("nodestatus"));
            List<DynamicObject> tasks = new ArrayList<>(userIds.size());
            for (Long userId : userIds) {
                if (existHandlers.contains(userId)) {
                    continue;
                }
                DynamicObject task = taskHelper.generateEmptyDynamicObject();
                // The process reference is copied from the node, while node and role are set by
                // their primary keys.
                task.set("flowruproc", node.get("flowruproc"));
                task.set("flowrunode", node.getPkValue());
                task.set("flowrurole", role.getPkValue());
                task.set("actevalobj", param.getActevaObj());
                task.set("handler", userId);
                task.set("iscrossevaluate", Boolean.TRUE);
                task.set("taskstatus", (running ? FlowRuTaskStatusEnum.WAITING : FlowRuTaskStatusEnum.NOT_ACTIVE).getCode());
                task.set("starttime", running ? new Date() : null);
                // Each new task gets one indicator entry, holding the parameter's indicator.
                task.getDynamicObjectCollection("indicatorentry").addNew().set("indicator", param.getIndicatorId());
                tasks.add(task);
            }
            // The save runs even when every user was skipped, and success is still reported in
            // that case.
            taskHelper.save(tasks.toArray(new DynamicObject[0]));
            vo.setSuccess(true);
            results.add(vo);
        }
        return results;
    }

    /**
     * 评估对象的交叉评分任务，每个任务按其评分的指标各一行（indicator 指标、rutask 任务）
     */
    public Collection<DynamicObject> getIndicatorTask(Object[] evalObjIds) {
        List<DynamicObject> rows = new ArrayList<>(16);
        // The row type is built in memory and is not a stored entity; indicator defaults to 0 and
        // rutask to null.
        DynamicObjectType rowType = new DynamicObjectType("epa_indicatortask");
        rowType.registerProperty("indicator", Long.class, 0L, false);
        rowType.registerProperty("rutask", DynamicObject.class, null, false);
        for (DynamicObject task : this.loadRows(ENTITY_FLOW_RU_TASK, new QFilter("actevalobj", "in", evalObjIds)
                .and("iscrossevaluate", "=", Boolean.TRUE))) {
            // Only tasks that are not active, waiting or processing produce rows; all other
            // statuses are skipped.
            if (!this.isOpenOrInactive(task.getString("taskstatus"))) {
                continue;
            }
            // A task with three indicator entries yields three rows, each holding the same task
            // object.
            for (DynamicObject indicatorEntry : task.getDynamicObjectCollection("indicatorentry")) {
                DynamicObject row = new DynamicObject(rowType);
                row.set("indicator", indicatorEntry.getLong("indicator.id"));
                row.set("rutask", task);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 评估对象区域中的指标，键为指标（区域实例分录）id，指标上带出所属评估对象 actevalobj
     */
    public Map<Long, DynamicObject> queryActObjByIndicatorId(Set<Long> indicatorIds) {
        Map<Long, DynamicObject> indicatorMap = new HashMap<>(indicatorIds.size());
        // The three assignment area-instance entities are searched in turn; an id found in more
        // than one keeps the last match.
        for (String entity : new String[]{"epa_genareains_assign", "epa_addsubareains_assign", "epa_attachareains_assign"}) {
            for (DynamicObject areaIns : this.loadRows(entity, new QFilter("entryentity.id", "in", indicatorIds))) {
                for (DynamicObject indicator : areaIns.getDynamicObjectCollection("entryentity")) {
                    // Entries of a loaded instance that were not requested are left out.
                    if (indicatorIds.contains(indicator.getLong("id"))) {
                        // actevalobj is set on the in-memory entry and not saved, so callers can
                        // read the owning object from it.
                        indicator.set("actevalobj", areaIns.get("actevalobj"));
                        indicatorMap.put(indicator.getLong("id"), indicator);
                    }
                }
            }
        }
        return indicatorMap;
    }

    /**
     * 考核活动中待评估的对象（从第 nodeIndex 个节点往前）按评估流程计数
     */
    public Map<Object, Long> getEvalFlowsMap(Long activityId, Object nodeIndex) {
        // A null nodeIndex uses Integer.MAX_VALUE, so every non-exited object counts. With
        // nodeIndex 2, objects at index 0, 1 or 2 are kept.
        int index = nodeIndex == null ? Integer.MAX_VALUE : Integer.parseInt(String.valueOf(nodeIndex));
        return this.countByFlow(Arrays.stream(this.queryEvaObjByActivityId(activityId))
                .filter(evalObj -> evalObj.getInt("nodeindex") <= index));
    }

    /**
     * 考核活动中评估中的对象按评估流程计数
     */
    public Map<Object, Long> getEvaluatingFlowsMap(Long activityId) {
        return this.countByFlow(Arrays.stream(this.queryEvaObjByActivityId(activityId))
                .filter(evalObj -> Objects.equals(evalObj.getLong("assessnode.id"), AssessNodeStatusEnum.EVALUATING.getNodeId())
                        && AssessNodeStatusEnum.EVALUATING.getStatus().equals(evalObj.getString("nodestatus"))));
    }

    private Map<Object, Long> countByFlow(java.util.stream.Stream<DynamicObject> evalObjs) {
        // Objects without an evaluation flow are ignored, and LinkedHashMap keeps flows in the
        // order first seen. The flows A, B, A give A 2 and B 1.
        return evalObjs.filter(evalObj -> evalObj.getLong("evalflow.id") != 0L)
                .collect(Collectors.groupingBy(evalObj -> (Object) evalObj.getLong("evalflow.id"), LinkedHashMap::new,
                        Collectors.counting()));
    }

    public DynamicObject[] queryFlowByPkValue(Set<Object> flowIds) {
        return this.loadRows(ENTITY_WORKFLOW, new QFilter("id", "in", flowIds));
    }

    public DynamicObject queryFlowProcPkValue(Long flowDefProcId) {
        return new HRBaseServiceHelper(ENTITY_FLOW_DEF_PROC).loadSingle(flowDefProcId);
    }

    /**
     * 绩效流程（含节点分录）
     */
    public DynamicObject queryFlowById(long perfWorkFlowId) {
        DynamicObject perfWorkFlow = new PerfWorkFlowDomainService().loadSingleWorkFlow(perfWorkFlowId);
        // A missing workflow yields a new empty object instead of null, so callers need no null
        // check.
        return perfWorkFlow != null ? perfWorkFlow : new HRBaseServiceHelper("epa_perfworkflow").generateEmptyDynamicObject();
    }

    /**
     * 考核活动中使用该评估流程的对象，按其评估流程当前节点的节点定义 id 分组
     */
    public Map<Long, List<DynamicObject>> queryEvaObjByFlow(long flowId, Long activityId) {
        Map<Long, List<DynamicObject>> groupMap = new LinkedHashMap<>(16);
        for (DynamicObject evalObj : this.entityService.loadDynamicObjectArray(new QFilter[]{
                new QFilter("activity", "=", activityId), new QFilter("evalflow", "=", flowId)})) {
            // Each object costs one process load and one node load.
            DynamicObject proc = new HRBaseServiceHelper(ENTITY_FLOW_RU_PROC).loadSingle(evalObj.getLong("evalflowins.id"));
            DynamicObject node = proc == null ? null : new HRBaseServiceHelper(ENTITY_FLOW_RU_NODE).loadSingle(proc.getLong("currentnode.id"));
            // Only processes whose status equals "10" and whose current node exists are grouped;
            // all other objects are dropped.
            if (node != null && "10".equals(proc.getString("procstatus"))) {
                groupMap.computeIfAbsent(this.getDefNodeId(node), id -> new ArrayList<>(16)).add(evalObj);
            }
        }
        return groupMap;
    }

    /**
     * 运行流程的处理信息：按节点顺序列出各节点的处理人，如“节点A：张三、李四；节点B：王五”，键为流程实例 id
     */
    public Map<Long, String> getFlowInfo(List<Long> flowInsIds) {
        Map<Long, String> infoMap = new HashMap<>(flowInsIds.size());
        for (Long procId : flowInsIds) {
            // Null or zero ids are skipped, and processes with empty info get no key.
            if (procId != null && procId != 0L) {
                String info = this.buildProcInfo(procId);
                if (!info.isEmpty()) {
                    infoMap.put(procId, info);
                }
            }
        }
        return infoMap;
    }

    /**
     * 评估对象评估流程的处理信息，键为评估对象 id
     */
    public Map<Long, String> getObjFlowInfo(List<Long> evalObjIds) {
        Map<Long, String> infoMap = new HashMap<>(evalObjIds.size());
        for (DynamicObject evalObj : this.entityService.query("id,evalflowins", new QFilter[]{new QFilter("id", "in", evalObjIds)})) {
            // Objects without an evaluation flow instance get no entry.
            long procId = evalObj.getLong("evalflowins.id");
            String info = procId == 0L ? "" : this.buildProcInfo(procId);
            if (!info.isEmpty()) {
                infoMap.put(evalObj.getLong("id"), info);
            }
        }
        return infoMap;
    }

    private String buildProcInfo(long procId) {
        // Nodes are sorted by index so the text follows the order of the flow.
        List<DynamicObject> nodes = new ArrayList<>(Arrays.asList(this.loadRows(ENTITY_FLOW_RU_NODE, new QFilter("flowruproc", "=", procId))));
        nodes.sort((a, b) -> Integer.compare(a.getInt("index"), b.getInt("index")));
        List<String> parts = new ArrayList<>(nodes.size());
        for (DynamicObject node : nodes) {
            // One task query per node; blank handler names are dropped and repeated names appear
            // once.
            String handlers = Arrays.stream(this.loadRows(ENTITY_FLOW_RU_TASK, new QFilter("flowrunode", "=", node.getLong("id"))))
                    .map(task -> task.getString("handler.name")).filter(name -> name != null && !name.isEmpty())
                    .distinct().collect(Collectors.joining("、"));
            // Nodes without a named handler are left out. If no node has one, the result is an
            // empty string and callers skip that process.
            if (!handlers.isEmpty()) {
                parts.add(node.getString("name") + "：" + handlers);
            }
        }
        return String.join("；", parts);
    }

    /**
     * 考核活动中评估流程有待发送任务（待等待）的评估对象
     */
    public List<Long> getWaittingSendByActivityId(Long activityId) {
        List<Long> evalObjIds = Arrays.stream(this.queryEvaObjByActivityId(activityId)).map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
        // An object with several waiting-to-send tasks is listed only once.
        return Arrays.stream(this.loadRows(ENTITY_FLOW_RU_TASK, new QFilter("actevalobj", "in", evalObjIds)
                        .and("taskstatus", "=", FlowRuTaskStatusEnum.BE_WAITTING.getCode())))
                .map(task -> task.getLong("actevalobj.id")).distinct().collect(Collectors.toList());
    }

    /**
     * 催办评估对象评估流程中待处理的任务：给每个任务的处理人发一条催办待办
     */
    public PushResultBo pushByObjIds(List<Long> evalObjIds, Long activityId) {
        // activityId is not read; objects are matched to processes through actevalobj and workflow
        // type "2".
        return this.push(evalObjIds, WORKFLOW_TYPE_EVAL);
    }

    /**
     * 催办面谈对象面谈流程中待处理的任务
     */
    public PushResultBo pushByInterObjIds(List<Long> interObjIds, Long activityId) {
        // 面谈流程实例在面谈对象的 interflowins 上
        List<Long> interProcIds = Arrays.stream(this.loadRows("epa_interviewobj", new QFilter("id", "in", interObjIds)))
                .map(interObj -> interObj.getLong("interflowins.id")).collect(Collectors.toList());
        // objCount in the result is the number of interview object ids passed in, while processes
        // are found by the interview flow instance ids.
        return this.push(interObjIds, new QFilter("id", "in", interProcIds).and("workflowtype", "=", WORKFLOW_TYPE_INTERVIEW));
    }

    private PushResultBo push(List<Long> objIds, String workflowType) {
        return this.push(objIds, new QFilter("actevalobj", "in", objIds).and("workflowtype", "=", workflowType));
    }

    private PushResultBo push(List<Long> objIds, QFilter procFilter) {
        PushResultBo result = new PushResultBo();
        result.setObjCount(objIds.size());
        // Only processes whose status equals "10" are used, and only their waiting or processing
        // tasks are reminded.
        List<Long> procIds = Arrays.stream(this.loadRows(ENTITY_FLOW_RU_PROC, procFilter.and("procstatus", "=", "10")))
                .map(proc -> proc.getLong("id")).collect(Collectors.toList());
        DynamicObject[] tasks = this.loadRows(ENTITY_FLOW_RU_TASK, new QFilter("flowruproc", "in", procIds)
                .and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode())));
        // taskCount counts every matched task before failures are split off, so it equals
        // successCount plus failCount.
        result.setTaskCount(tasks.length);
        List<Map<String, Object>> messages = new ArrayList<>(tasks.length);
        List<String> failMessages = new ArrayList<>(4);
        for (DynamicObject task : tasks) {
            // One object load per task, even when several tasks share the same object.
            DynamicObject evalObj = this.entityService.loadSingle(task.getLong("actevalobj.id"));
            long handlerId = task.getLong("handler.id");
            // A task with no handler, or whose object no longer exists, counts as failed. The
            // message names the employee, or gives the object id when the object is missing.
            if (handlerId == 0L || evalObj == null) {
                failMessages.add(ResManager.loadKDString("{0}：任务没有处理人，催办失败。", "ActEvalObjManageApplicationService_2",
                        "opmc-epa-business", evalObj == null ? task.getLong("actevalobj.id") : evalObj.getString("employee.name")));
                continue;
            }
            Map<String, Object> message = new HashMap<>(8);
            message.put("relateId", evalObj.getPkValue());
            message.put("processor", handlerId);
            message.put("taskStatus", "0");
            message.put("taskId", task.getPkValue());
            // The title is built from the object, the reminder prefix and the task's node name.
            message.put("title", TodoMsgUtils.buildTaskName(evalObj, true,
                    ResManager.loadKDString("【催办】", "ActEvalObjManageApplicationService_3", "opmc-epa-business"),
                    new LocaleString(task.getString("flowrunode.name"))));
            messages.add(message);
        }
        if (!messages.isEmpty()) {
            // All messages are sent in one batch after the loop, and nothing is sent when every
            // task failed.
            TodoMsgUtils.syncTodoMsgToPSS(messages);
        }
        result.setSuccessCount(messages.size());
        result.setFailCount(failMessages.size());
        result.setFailMessage(String.join("\n", failMessages));
        return result;
    }

    /**
     * 设置评估人导出：考核活动评估流程中的每个任务一行
     */
    public List<EvaluatorListDataBO> getEvaluatorListData(Long activityId, Object nodeIndex) {
        List<EvaluatorListDataBO> rows = new ArrayList<>(16);
        // Only non-cross tasks are listed here; cross tasks go to getAcrossEvaluatorListData.
        for (DynamicObject[] pair : this.queryEvalTasks(activityId, nodeIndex, false)) {
            DynamicObject evalObj = pair[0];
            DynamicObject task = pair[1];
            // The role is loaded per task; a missing role gives an empty role name and a turnover
            // sort of 0.
            DynamicObject role = new HRBaseServiceHelper(ENTITY_FLOW_RU_ROLE).loadSingle(task.getLong("flowrurole.id"));
            EvaluatorListDataBO row = new EvaluatorListDataBO();
            row.setPerfFileNumber(evalObj.getString("perffile.number"));
            row.setName(evalObj.getString("employee.name"));
            row.setNumber(evalObj.getString("employee.empnumber"));
            row.setProcessName(evalObj.getString("evalflow.name"));
            row.setNodeName(task.getString("flowrunode.name"));
            row.setHandle(task.getString("handler.name"));
            row.setIsSetHandler(this.yesOrNo(task.getBoolean("ismanual")));
            row.setRole(role == null ? "" : role.getString("flowdefrole.rolename"));
            row.setTurnoversort(role == null ? 0 : role.getInt("turnoversort"));
            row.setJob(evalObj.getString("perffilev.job.name"));
            row.setAdminorg(evalObj.getString("affiliateadminorg.name"));
            row.setBelongCom(evalObj.getString("perffilev.company.name"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * 设置评估人导出：交叉评分任务按指标每个一行
     */
    public List<AcrossEvaluatorListDataBO> getAcrossEvaluatorListData(Long activityId, Object nodeIndex) {
        List<AcrossEvaluatorListDataBO> rows = new ArrayList<>(16);
        for (DynamicObject[] pair : this.queryEvalTasks(activityId, nodeIndex, true)) {
            DynamicObject evalObj = pair[0];
            DynamicObject task = pair[1];
            // Indicators are looked up across the area instances for each task; indicators that
            // are not found produce no rows.
            Map<Long, DynamicObject> indicators = this.queryActObjByIndicatorId(task.getDynamicObjectCollection("indicatorentry")
                    .stream().map(entry -> entry.getLong("indicator.id")).collect(Collectors.toSet()));
            for (DynamicObject indicator : indicators.values()) {
                AcrossEvaluatorListDataBO row = new AcrossEvaluatorListDataBO();
                row.setFileNo(evalObj.getString("perffile.number"));
                row.setName(evalObj.getString("employee.name"));
                row.setPersonNumber(evalObj.getString("employee.empnumber"));
                row.setAdminOrgName(evalObj.getString("affiliateadminorg.name"));
                row.setIndName(indicator.getString("indctrname"));
                row.setFlowName(evalObj.getString("evalflow.name"));
                row.setDefNodeName(task.getString("flowrunode.name"));
                row.setEvalName(task.getString("handler.name"));
                row.setIsSetHandler(this.yesOrNo(task.getBoolean("ismanual")));
                row.setJob(evalObj.getString("perffilev.job.name"));
                row.setBelongCom(evalObj.getString("perffilev.company.name"));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 考核活动（到第 nodeIndex 个节点为止）评估对象评估流程中的任务，每项为 [评估对象, 任务]
     */
    private List<DynamicObject[]> queryEvalTasks(Long activityId, Object nodeIndex, boolean cross) {
        List<DynamicObject[]> pairs = new ArrayList<>(16);
        // Same bound as getEvalFlowsMap: a null nodeIndex means no limit.
        int index = nodeIndex == null ? Integer.MAX_VALUE : Integer.parseInt(String.valueOf(nodeIndex));
        for (DynamicObject evalObj : this.queryEvaObjByActivityId(activityId)) {
            long procId = evalObj.getLong("evalflowins.id");
            // Objects without a flow instance, or past the given node index, are skipped.
            if (procId == 0L || evalObj.getInt("nodeindex") > index) {
                continue;
            }
            for (DynamicObject task : this.loadRows(ENTITY_FLOW_RU_TASK, new QFilter("flowruproc", "=", procId))) {
                // The cross flag selects either only cross-evaluation tasks or only the others.
                if (task.getBoolean("iscrossevaluate") == cross) {
                    pairs.add(new DynamicObject[]{evalObj, task});
                }
            }
        }
        return pairs;
    }

    /**
     * 考核活动结果汇总的精度与小数位数处理方式
     */
    public PerfSumResultSetBo getScale(Long activityId) {
        return new PerfSumResultDomainService().getPerfSumDataDealSetByActivityId(activityId, false);
    }

    public DynamicObject queryMpRuleByPkValue(Object mpRuleId) {
        // mpRuleId must be a Number; null or any other type throws.
        return new MpRuleEntityService().queryOne(Long.valueOf(((Number) mpRuleId).longValue()));
    }

    public DynamicObject[] queryMpResultByObjId(long evalObjId) {
        return new MpCalcItemEntityService().queryMpResultByObjId(evalObjId);
    }

    /**
     * 绩效等级中序号为 lop 的等级名称，找不到时为 lop 本身
     */
    public String getMappingResultByMplop(long perfLevelId, String lop) {
        DynamicObject perfLevel = perfLevelId == 0L ? null : new HRBaseServiceHelper(ENTITY_PERF_LEVEL).loadSingle(perfLevelId);
        // With no level record, the input lop is returned unchanged; a null lop always gives an
        // empty string.
        if (perfLevel == null || lop == null) {
            return lop == null ? "" : lop;
        }
        // lop is compared with each level's seq as text. lop "2" returns the name of the level
        // whose seq is 2, and an unmatched "x" returns "x".
        return perfLevel.getDynamicObjectCollection("entryentity").stream()
                .filter(level -> lop.equals(String.valueOf(level.getInt("seq"))))
                .map(level -> level.getString("levelname")).findFirst().orElse(lop);
    }

    /**
     * 汇总等级的名称：绩效流程启用了汇总等级转换时按其汇总绩效等级，否则按考核表的汇总绩效等级
     */
    public String mplopMapping(long perfWorkFlowId, long assessFormId, String mplop) {
        DynamicObject perfWorkFlow = new PerfWorkFlowDomainService().loadSingleWorkFlow(perfWorkFlowId);
        long perfLevelId = 0L;
        // The workflow's summary level is used only when its exchange flag is set and it has a
        // level. Otherwise the assessment form's summary level is used, or 0 when the form is
        // missing.
        if (perfWorkFlow != null && perfWorkFlow.getBoolean("ismplevelexchange")) {
            perfLevelId = perfWorkFlow.getLong("sumperflevel.id");
        }
        if (perfLevelId == 0L) {
            DynamicObject assessForm = new HRBaseServiceHelper("epa_assessform").loadSingle(assessFormId);
            perfLevelId = assessForm == null ? 0L : assessForm.getLong("sumperflevel.id");
        }
        return this.getMappingResultByMplop(perfLevelId, mplop);
    }

    private long getDefNodeId(DynamicObject ruNode) {
        long defNodeId = ruNode.getLong("flowdefnode.id");
        // Falls back to flownodedef when flowdefnode is empty.
        return defNodeId != 0L ? defNodeId : ruNode.getLong("flownodedef.id");
    }

    private String yesOrNo(boolean value) {
        return value ? ResManager.loadKDString("是", "ActEvalObjManageApplicationService_4", "opmc-epa-business")
                : ResManager.loadKDString("否", "ActEvalObjManageApplicationService_5", "opmc-epa-business");
    }

    private boolean isOpenOrInactive(String taskStatus) {
        // Accepts only the not-active, waiting and processing codes.
        return Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode()).contains(taskStatus);
    }

    private DynamicObject[] loadRows(String entity, QFilter filter) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[]{filter});
    }
}
