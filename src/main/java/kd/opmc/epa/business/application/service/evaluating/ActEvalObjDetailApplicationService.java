/*
 * Serves the single and batch evaluation pages for evaluated objects. It reads flow tasks, the
 * assessment form with its area configurations, area instances and their indicators, per-area
 * evaluation records and dynamic process permissions. It also writes area records back and groups
 * rollbacks for the flow engine. Most reads go to ActEvalObjDetailDomainService, whose
 * recordEntity lookup turns an area registration id into the record entity to query or save.
 * Indicator history queries load records, attach their tasks, sort them by the domain task order
 * and then flatten them into indicator rows. Saves copy field values into new or existing records;
 * for merged tasks, rows are split by owning task and each area score is recomputed.
 */
package kd.opmc.epa.business.application.service.evaluating;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.AreaConfEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermAnonymityEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * 考核对象评估应用服务：评估页面（单人、批量）所需的任务、考核表、区域记录、过程权限，以及评估记录的保存与任务流转
 */
public class ActEvalObjDetailApplicationService {

    /**
     * Entity names passed to BusinessDataServiceHelper and QueryServiceHelper; each is used only
     * by the query that needs it.
     */
    private static final String ENTITY_EXECUTE_SCHEME = "epa_executescheme";

    private static final String ENTITY_AREA_REG = "epa_areareg";

    private static final String ENTITY_SUM_CONF = "epa_sumconf";

    private static final String ENTITY_PLUS_MINUS_CONF = "epa_plusminusconf";

    /**
     * Performance level entity; its entryentity rows supply the level name and seq used for the
     * combo items.
     */
    private static final String ENTITY_PERF_LEVEL = "hbss_perflevel";

    /**
     * Score interval entity; its rows give the selectable score and description for interval
     * scoring.
     */
    private static final String ENTITY_SCORE_INTERVAL = "hbss_scoreinterval";

    private static final String ENTITY_ATTACHMENT = "bos_attachment";

    private static final String ENTITY_SCORE_CONTENT = "epa_scorecontent";

    private static final String ENTITY_SCORE_SHOW_AREA = "epa_scoreshowarea";

    /** 指标评估行上的完成情况字段 */
    private static final String[] FINISH_FIELDS = {"qualityres", "finishdesc", "realfinishdate", "customfield"};

    /**
     * Divisor that turns a percentage weight into a ratio. For example, weight 30 becomes 0.3 when
     * divided at scale 10.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * All task, record and area instance lookups below go through this instance.
     */
    private final ActEvalObjDetailDomainService domainService = new ActEvalObjDetailDomainService();

    /**
     * Used only for level calculation against the assessment form.
     */
    private final AssessFormDomainService assessFormDomainService = new AssessFormDomainService();

    // ---------------------------------------------------------------- 任务

    public DynamicObject queryTaskInfo(Long taskId) {
        // Delegates to the domain service; the callers below treat a null result as a missing
        // task.
        return this.domainService.queryTask(taskId);
    }

    /**
     * Same call as queryTaskById; the two names are interchangeable.
     */
    public DynamicObject[] queryTaskInfos(List<Long> taskIds) {
        return this.domainService.queryTasks(taskIds);
    }

    public DynamicObject[] queryTaskById(List<Long> taskIds) {
        return this.domainService.queryTasks(taskIds);
    }

    /**
     * Returns every task of the flow process instance, whatever its status.
     */
    public DynamicObject[] queryEvalTaskByProcId(long procId) {
        return this.domainService.queryTasksOfProc(procId);
    }

    public FlowRuTaskStatusEnum getTaskStatus(String taskId) {
        // A null or empty id gives null without any query. A non-numeric string throws
        // NumberFormatException from Long.valueOf.
        DynamicObject task = taskId == null || taskId.isEmpty() ? null : this.queryTaskInfo(Long.valueOf(taskId));
        // Maps the stored taskstatus code back to the enum, so a missing task and an unknown code
        // both have to be handled by the caller.
        return task == null ? null : FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
    }

    /**
     * 评估页面的打开状态：当前用户处理中或待处理的任务可编辑，其余只读
     */
    public OperationStatus getViewStatusOfTask(Long taskId) {
        DynamicObject task = this.queryTaskInfo(taskId);
        // A task that cannot be found opens read-only instead of failing.
        if (task == null) {
            return OperationStatus.VIEW;
        }
        String status = task.getString("taskstatus");
        // Only waiting or processing tasks may be edited; processed or any other status forces
        // VIEW.
        boolean isOpen = FlowRuTaskStatusEnum.WAITING.getCode().equals(status)
                || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status);
        // A handler id of 0 means no handler is assigned, so anyone may edit. Otherwise the
        // handler must be the current user. For example, handler 0 with status processing gives
        // EDIT for every user.
        boolean isHandler = task.getLong("handler.id") == 0L
                || task.getLong("handler.id") == RequestContext.get().getCurrUserId();
        return isOpen && isHandler ? OperationStatus.EDIT : OperationStatus.VIEW;
    }

    public Pair<Boolean, String> checkTaskInfo(long taskId, String operationName) {
        return this.domainService.checkTask(taskId, operationName);
    }

    /**
     * 打开任务：待处理转为处理中
     */
    public void processTask(Long taskId) {
        // Wraps the id in a single-element list for the batch domain call, which moves a waiting
        // task to processing.
        this.domainService.processTasks(Collections.singletonList(taskId));
    }

    public DynamicObject processTaskAndGetTask(long taskId) {
        this.domainService.processTasks(Collections.singletonList(taskId));
        // The task is read again after processing, so the returned object carries the status
        // written by processTasks rather than a value loaded before it.
        return this.queryTaskInfo(taskId);
    }

    /**
     * 退回上一节点或角色：按退回原因分批交由流程引擎退回（合并任务一并退回）
     */
    public void rollbackToLastNodeOrRole(List<RollbackParamBo> rollbackParams) {
        // Groups task ids by rollback reason and keeps the order in which reasons first appear, so
        // each reason makes exactly one batch call to the flow engine.
        Map<String, List<Long>> taskIdsByReason = new LinkedHashMap<>(4);
        for (RollbackParamBo rollbackParam : rollbackParams) {
            // A null reason is grouped under the empty string, so null and empty reasons share one
            // batch.
            List<Long> taskIds = taskIdsByReason.computeIfAbsent(
                    rollbackParam.getReason() == null ? "" : rollbackParam.getReason(), key -> new ArrayList<>(10));
            // For a merged task, the merge ids are used instead of the run task id. A merged param
            // whose merge ids are null falls through to the run task id branch. A param with
            // neither adds no id, but its reason still creates a list.
            if (rollbackParam.isMergeTask() && rollbackParam.getMergeTaskIds() != null) {
                taskIds.addAll(rollbackParam.getMergeTaskIds());
            } else if (rollbackParam.getRuTaskId() != null) {
                taskIds.add(rollbackParam.getRuTaskId());
            }
        }
        FlowRuProcApplicationService flowService = new FlowRuProcApplicationService();
        // Ids are passed as collected; the same id arriving from two params under one reason
        // appears twice in that batch.
        taskIdsByReason.forEach((reason, taskIds) -> flowService.batchRollbackTasks(taskIds, reason));
    }

    public boolean isFirstNodeAndRole(Long taskId) {
        return this.domainService.isFirstNodeAndRole(taskId);
    }

    /**
     * 上一角色所在节点是否为跨节点（交叉评估）节点
     */
    public boolean isCrossNodeOfPreRole(Long taskId) {
        // The run node's cross flag is read from the first previous role only.
        DynamicObject task = this.queryTaskInfo(taskId);
        if (task == null) {
            return false;
        }
        // The false argument selects the plain previous-role lookup rather than the no-cross
        // variant.
        List<DynamicObject> preRoles = this.domainService.queryPreRoles(task, false);
        // With no previous role the answer is false; otherwise it comes from the iscrossnode flag
        // on that role's run node.
        return !preRoles.isEmpty() && preRoles.get(0).getBoolean("flowrunode.iscrossnode");
    }

    public Long queryPreRoleLastTask(Long taskId) {
        // Passes false and no role config field, so any previous role, cross node or not,
        // qualifies.
        return this.domainService.queryPreRoleLastTask(taskId, false, null);
    }

    public Long queryPreRoleOfNoCrossLastTask(Long taskId) {
        // Differs from queryPreRoleLastTask only by passing true as the second argument of the
        // domain lookup.
        return this.domainService.queryPreRoleLastTask(taskId, true, null);
    }

    /**
     * 最近一个"等级带入下一角色"的前序角色的最后任务
     */
    public Long queryPreRoleLastTaskOfNextGrade(Long taskId) {
        // The role config field isgradenext is passed as the filter, so only a previous role with
        // that flag set is considered.
        return this.domainService.queryPreRoleLastTask(taskId, false, "isgradenext");
    }

    /**
     * 最近一个"评语带入下一角色"的前序角色的最后任务
     */
    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        // Same lookup as above, filtered on the isevaluatenext role config field.
        return this.domainService.queryPreRoleLastTask(taskId, false, "isevaluatenext");
    }

    /**
     * 上一角色是否把等级（分数）带入下一角色
     */
    public Boolean queryPreRoleIsGradeNextLastTask(Long taskId) {
        // Finds the previous role's last task first. When there is none, the result is false and
        // no config is read.
        Long preTaskId = this.queryPreRoleLastTask(taskId);
        // Otherwise reads isgradenext from that previous task's role config, so the Boolean
        // returned is never null.
        return preTaskId != null && this.domainService.queryRoleConf(this.queryTaskInfo(preTaskId))
                .getBooleanValue("isgradenext");
    }

    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        // The task is loaded here and passed to the domain service as an object, not as an id.
        return this.domainService.queryNodeRoleConfig(this.queryTaskInfo(taskId));
    }

    /**
     * 任务所在的流程节点（实例）
     */
    public Long queryNodeId(Long taskId) {
        DynamicObject task = this.queryTaskInfo(taskId);
        // A missing task maps to 0 rather than null, so callers must treat 0 as no node.
        return task == null ? 0L : task.getLong("flowrunode.id");
    }

    /**
     * 流程节点实例（带出其节点定义 flownodedef）
     */
    public DynamicObject queryFlowDefNodeIdByruNodeId(Long ruNodeId) {
        // A null id returns null without a query; otherwise the run node is loaded with its full
        // entity, including flownodedef.
        return ruNodeId == null ? null
                : BusinessDataServiceHelper.loadSingle(ruNodeId, ActEvalObjDetailDomainService.ENTITY_RU_NODE);
    }

    public BigDecimal queryTaskWeight(Long taskId) {
        // Delegates the weight lookup to the domain service.
        return this.domainService.queryTaskWeight(taskId);
    }

    /**
     * 同一流程实例中跨节点（交叉评估）节点上已处理的任务
     */
    public List<Long> queryEvalTaskIdsByTaskId(Long taskId) {
        // Loads the task only to find its flow process instance; a missing task gives an empty
        // list.
        DynamicObject task = this.queryTaskInfo(taskId);
        if (task == null) {
            return new ArrayList<>(0);
        }
        // Keeps tasks of that process that sit on a cross node and are processed, and returns
        // their ids. The input task is included if it meets both tests.
        return Arrays.stream(this.domainService.queryTasksOfProc(task.getLong("flowruproc.id")))
                .filter(t -> t.getBoolean("flowrunode.iscrossnode"))
                .filter(t -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(t.getString("taskstatus")))
                .map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 任务评估的指标：交叉评估任务取任务上选定的指标，其余取考核对象各指标区域的全部指标
     */
    public Map<Long, List<Long>> queryTaskIndicators(List<Long> taskIds) {
        // LinkedHashMap keeps the order in which the domain service returns the tasks.
        Map<Long, List<Long>> taskIndicators = new LinkedHashMap<>(16);
        for (DynamicObject task : this.domainService.queryTasks(taskIds)) {
            // Selected indicators come from the task's indicatorentry; rows with an empty
            // indicator (id 0) are dropped.
            List<Long> indicatorIds = task.getDynamicObjectCollection("indicatorentry").stream()
                    .map(row -> row.getLong("indicator.id")).filter(id -> id != 0L).collect(Collectors.toList());
            // The fallback to all of the object's indicators applies only to non-cross tasks. For
            // example, a cross task with no selected rows keeps an empty list, while a normal task
            // with no rows gets every indicator of its areas.
            if (indicatorIds.isEmpty() && !task.getBoolean("iscrossevaluate")) {
                DynamicObject actEvalObj = this.domainService.queryActEvalObjByTask(task);
                // An evaluated object that cannot be found gives an empty list rather than null.
                indicatorIds = actEvalObj == null ? new ArrayList<>(0) : this.objIndicatorIds(actEvalObj);
            }
            taskIndicators.put(task.getLong("id"), indicatorIds);
        }
        return taskIndicators;
    }

    /**
     * Collects the entry row ids of every indicator area instance attached to the evaluated
     * object, in area order.
     */
    private List<Long> objIndicatorIds(DynamicObject actEvalObj) {
        List<Long> indicatorIds = new ArrayList<>(10);
        for (DynamicObject area : actEvalObj.getDynamicObjectCollection("areaentry")) {
            long areaRegId = area.getLong("areareg.id");
            // Custom and summary areas hold no indicator rows of their own, so they are skipped.
            if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId) || AssessRuleConstants.SUM_AREA_PK.equals(areaRegId)) {
                continue;
            }
            // An area instance that cannot be loaded contributes nothing.
            DynamicObject areaIns = this.domainService.queryAreaIns(areaRegId, area.getLong("areains"));
            if (areaIns != null) {
                areaIns.getDynamicObjectCollection("entryentity").forEach(ind -> indicatorIds.add(ind.getLong("id")));
            }
        }
        return indicatorIds;
    }

    // ---------------------------------------------------------------- 活动、考核表、配置

    public DynamicObject queryActivityById(Long activityId) {
        return this.domainService.queryActivity(activityId);
    }

    public DynamicObject queryAssessForm(Long assessFormId) {
        return this.domainService.queryAssessForm(assessFormId);
    }

    /**
     * 活动执行用的考核表（活动上的考核表）
     */
    public DynamicObject queryExecuteAssessForm(Long assessFormId) {
        // Same lookup as queryAssessForm; the id passed in is expected to be the form recorded on
        // the activity.
        return this.domainService.queryAssessForm(assessFormId);
    }

    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        // Delegates the task-to-form lookup to the domain service.
        return this.domainService.queryAssessFormByTask(taskId);
    }

    public DynamicObject queryExecuteScheme(long executeSchemeId) {
        return BusinessDataServiceHelper.loadSingle(executeSchemeId, ENTITY_EXECUTE_SCHEME);
    }

    public DynamicObject queryAreaRegById(Long areaRegId) {
        return BusinessDataServiceHelper.loadSingle(areaRegId, ENTITY_AREA_REG);
    }

    public DynamicObject querySumConfInfoById(Long sumConfId) {
        // Never returns null. A null id or a missing record yields a new, unsaved sumconf object,
        // so callers can read its default field values.
        DynamicObject sumConf = sumConfId == null ? null : BusinessDataServiceHelper.loadSingle(sumConfId, ENTITY_SUM_CONF);
        return sumConf == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY_SUM_CONF) : sumConf;
    }

    /**
     * 考核表各区域的配置，键为区域配置主键；有汇总区配置时一并给出
     */
    public Map<Long, DynamicObject> getAreaConfMap(Long assessFormId) {
        // Insertion order follows the areaconfentry rows, with the summary config added last.
        Map<Long, DynamicObject> areaConfMap = new LinkedHashMap<>(16);
        DynamicObject assessForm = this.queryAssessForm(assessFormId);
        if (assessForm == null) {
            return areaConfMap;
        }
        for (DynamicObject areaConfEntry : assessForm.getDynamicObjectCollection("areaconfentry")) {
            // Area registrations unknown to AreaConfEnum are skipped; the enum gives the config
            // entity to load from.
            AreaConfEnum areaConfEnum = AreaConfEnum.get(areaConfEntry.getLong("areareg.id"));
            long confId = areaConfEntry.getLong("areaconf");
            DynamicObject conf = areaConfEnum == null ? null
                    : BusinessDataServiceHelper.loadSingle(confId, areaConfEnum.getAreaConfEntity());
            if (conf != null) {
                // Keyed by config id, so two rows sharing a config id keep a single entry.
                areaConfMap.put(confId, conf);
            }
        }
        long sumConfId = assessForm.getLong("sumconf.id");
        // A sumconf id of 0 means no summary config, and no load is made.
        DynamicObject sumConf = sumConfId == 0L ? null : BusinessDataServiceHelper.loadSingle(sumConfId, ENTITY_SUM_CONF);
        if (sumConf != null) {
            // The summary config id shares the key space with the area config ids.
            areaConfMap.put(sumConfId, sumConf);
        }
        return areaConfMap;
    }

    public String calculateLevel(Long assessFormId, BigDecimal score) {
        // The level comes from the assessment form domain service for the given score.
        return this.assessFormDomainService.calculateLevel(assessFormId, score);
    }

    /**
     * 考核表综合绩效等级的下拉项（值为等级序号，标题为等级名称）
     */
    public List<ComboItem> queryPerfLevelItemByRule(Long assessFormId) {
        DynamicObject assessForm = this.queryAssessForm(assessFormId);
        // A missing form passes 0, which yields an empty list.
        return this.queryPerfLevelItemByLevel(assessForm == null ? 0L : assessForm.getLong("sumperflevel.id"));
    }

    public List<ComboItem> queryPerfLevelItemByLevel(Long perfLevelId) {
        List<ComboItem> items = new ArrayList<>(10);
        // A null or 0 id returns an empty list without a query.
        DynamicObject perfLevel = perfLevelId == null || perfLevelId == 0L ? null
                : BusinessDataServiceHelper.loadSingle(perfLevelId, ENTITY_PERF_LEVEL);
        if (perfLevel == null) {
            return items;
        }
        // Copies the rows into a new list, so sorting does not reorder the loaded entry
        // collection.
        List<DynamicObject> levels = new ArrayList<>(perfLevel.getDynamicObjectCollection("entryentity"));
        // Items are ordered by seq, and the item value is seq as a string. A selected value of "2"
        // therefore means the level with seq 2, not a level id.
        levels.sort(Comparator.comparingInt(level -> level.getInt("seq")));
        for (DynamicObject level : levels) {
            items.add(new ComboItem(new LocaleString(level.getString("levelname")), String.valueOf(level.getInt("seq"))));
        }
        return items;
    }

    /**
     * 区间评分的可选分值，键为区间评分主键，每项为 {score, desc}
     */
    public Map<Long, List<Map<String, Object>>> getIntervalScoreData(List<Long> scoreIntervalIds) {
        Map<Long, List<Map<String, Object>>> dataMap = new HashMap<>(16);
        // Only id, score and description are loaded. Ids that are not found are simply absent from
        // the map.
        for (DynamicObject interval : BusinessDataServiceHelper.load(ENTITY_SCORE_INTERVAL,
                "id,entryentity.score,entryentity.description",
                new QFilter[] {new QFilter("id", "in", scoreIntervalIds)})) {
            List<Map<String, Object>> items = new ArrayList<>(10);
            for (DynamicObject row : interval.getDynamicObjectCollection("entryentity")) {
                // Each interval row becomes a small map with the keys score and desc.
                Map<String, Object> item = new HashMap<>(4);
                item.put("score", row.getBigDecimal("score"));
                item.put("desc", row.getString("description"));
                items.add(item);
            }
            dataMap.put(interval.getLong("id"), items);
        }
        return dataMap;
    }

    /**
     * 考核对象的可评分范围 {maxscore, minscore}：按考核表的总分上下限方式取评分体系、指定上下限、
     * 评分体系加加减分项区上下限或评分体系按比例放大的上限
     */
    public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
        // Both bounds default to zero, so callers always find both keys even when there is no form
        // or score system.
        Map<String, BigDecimal> rangeMap = new HashMap<>(4);
        rangeMap.put("maxscore", BigDecimal.ZERO);
        rangeMap.put("minscore", BigDecimal.ZERO);
        DynamicObject assessForm = this.queryAssessFormOfObj(actEvalObjId);
        DynamicObject scoreSystem = assessForm == null ? null : assessForm.getDynamicObject("scoresystem");
        if (scoreSystem == null) {
            return rangeMap;
        }
        // The bounds come from ObjEvaluationUtils.limitScoreRange, with numaccuracy as the
        // precision. The plus/minus config is passed as a supplier, so it is loaded only if that
        // helper calls it. Index 0 is the minimum and index 1 the maximum.
        BigDecimal[] range = ObjEvaluationUtils.limitScoreRange(assessForm, scoreSystem,
                () -> this.queryPlusMinusConf(assessForm), assessForm.getInt("numaccuracy"));
        rangeMap.put("maxscore", range[1]);
        rangeMap.put("minscore", range[0]);
        return rangeMap;
    }

    /**
     * 系统录入（导入）指标的得分情况；考核对象没有系统录入指标时为空。inputIndicatorScore 为这些指标按权重可得的满分，
     * inputIndSumScore 为其实得分，maxScoreWithArea 为指定上下限时的总分上限，adjustScoreMax 为加减分项区加分上限
     */
    public Map<String, BigDecimal> getInputScoreMap(Long actEvalObjId) {
        // An empty map, not zeros, signals a missing object, a missing form or no system-input
        // indicators.
        Map<String, BigDecimal> inputMap = new HashMap<>(8);
        DynamicObject actEvalObj = this.domainService.queryActEvalObj(actEvalObjId);
        DynamicObject assessForm = this.queryAssessFormOfObj(actEvalObjId);
        if (actEvalObj == null || assessForm == null) {
            return inputMap;
        }
        // Under the weight calculation each indicator counts by its weight percentage; any other
        // way counts its full value.
        boolean isWeight = ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"));
        // The score system maximum is the fallback when an indicator has no maxevalscore of its
        // own.
        BigDecimal systemMax = zeroIfNull(assessForm.getBigDecimal("scoresystem.maxscore"));
        BigDecimal fullScore = BigDecimal.ZERO;
        BigDecimal gotScore = BigDecimal.ZERO;
        boolean hasInput = false;
        for (DynamicObject area : actEvalObj.getDynamicObjectCollection("areaentry")) {
            // Only normal indicator areas are scanned for system-input indicators.
            if (!AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(area.getLong("areareg.id"))) {
                continue;
            }
            DynamicObject areaIns = this.domainService.queryAreaIns(area.getLong("areareg.id"), area.getLong("areains"));
            if (areaIns == null) {
                continue;
            }
            for (DynamicObject indicator : areaIns.getDynamicObjectCollection("entryentity")) {
                // Indicators filled in by evaluators are skipped; only system-input indicators
                // count here.
                if (!EvalModeEnum.SYS_INPUT.getCode()
                        .equals(indicator.getString("evalmode"))) {
                    continue;
                }
                hasInput = true;
                // Example: weight 40, maxevalscore null, system max 100 and iecs 80 give ratio
                // 0.4, so full score grows by 40 and got score by 32. A non-weight form uses ratio
                // 1 and adds 100 and 80.
                BigDecimal ratio = isWeight ? zeroIfNull(indicator.getBigDecimal("weight")).divide(HUNDRED, 10,
                        RoundingMode.HALF_UP) : BigDecimal.ONE;
                BigDecimal indicatorMax = indicator.getBigDecimal("maxevalscore") == null ? systemMax
                        : indicator.getBigDecimal("maxevalscore");
                fullScore = fullScore.add(indicatorMax.multiply(ratio));
                // A missing imported score counts as 0, but the indicator still adds to the full
                // score.
                gotScore = gotScore.add(zeroIfNull(indicator.getBigDecimal("iecs")).multiply(ratio));
            }
        }
        if (!hasInput) {
            return inputMap;
        }
        // Both sums pass through the domain plain helper before they are stored.
        inputMap.put("inputIndicatorScore", ActEvalObjDetailDomainService.plain(fullScore));
        inputMap.put("inputIndSumScore", ActEvalObjDetailDomainService.plain(gotScore));
        // In the appointed limit mode, the form's limitmaxscore is used (0 when unset); any other
        // mode uses the score system maximum.
        inputMap.put("maxScoreWithArea", EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(assessForm.getString("evasumlimit"))
                ? zeroIfNull(assessForm.getBigDecimal("limitmaxscore")) : systemMax);
        DynamicObject plusMinusConf = this.queryPlusMinusConf(assessForm);
        // A missing plus/minus config means a plus limit of 0.
        inputMap.put("adjustScoreMax", plusMinusConf == null ? BigDecimal.ZERO
                : zeroIfNull(plusMinusConf.getBigDecimal("pluslimit")));
        return inputMap;
    }

    /**
     * Walks from the evaluated object to its activity and then to that activity's assessment form;
     * any missing link returns null.
     */
    private DynamicObject queryAssessFormOfObj(Long actEvalObjId) {
        DynamicObject actEvalObj = this.domainService.queryActEvalObj(actEvalObjId);
        DynamicObject activity = actEvalObj == null ? null : this.queryActivityById(actEvalObj.getLong("activity.id"));
        return activity == null ? null : this.queryAssessForm(activity.getLong("assessform.id"));
    }

    /**
     * Uses the first areaconfentry row registered as the plus/minus area and loads its config; if
     * there is no such row, the result is null.
     */
    private DynamicObject queryPlusMinusConf(DynamicObject assessForm) {
        return assessForm.getDynamicObjectCollection("areaconfentry").stream()
                .filter(entry -> AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(entry.getLong("areareg.id")))
                .findFirst().map(entry -> BusinessDataServiceHelper.loadSingle(entry.getLong("areaconf"),
                        ENTITY_PLUS_MINUS_CONF)).orElse(null);
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 考核对象的附件数
     */
    public int queryAttachmentCount(Long actEvalObjId) {
        // Counts the attachment rows bound to this object id under the object's bill type, by
        // querying only ids and taking the size.
        return QueryServiceHelper.query(ENTITY_ATTACHMENT, "id",
                new QFilter[] {new QFilter("interid", "=", actEvalObjId),
                    new QFilter("billtype", "=", ActEvalObjDetailDomainService.ENTITY_ACT_EVAL_OBJ)}).size();
    }

    // ---------------------------------------------------------------- 区域实例与指标

    /**
     * 考核对象区域分录对应的区域实例，键为区域实例主键
     */
    public Map<Long, DynamicObject> getIndAreaInsMap(List<DynamicObject> areaInsList) {
        // Rows with areains 0, or whose instance is missing, are left out. The key is the instance
        // id, so two rows pointing at one instance produce one entry.
        Map<Long, DynamicObject> areaInsMap = new HashMap<>(16);
        for (DynamicObject area : areaInsList) {
            long areaInsId = area.getLong("areains");
            DynamicObject areaIns = areaInsId == 0L ? null
                    : this.domainService.queryAreaIns(area.getLong("areareg.id"), areaInsId);
            if (areaIns != null) {
                areaInsMap.put(areaInsId, areaIns);
            }
        }
        return areaInsMap;
    }

    public DynamicObject[] queryGenInstance(Set<Long> areaInstanceIds) {
        // Loads only id, areascore and areaweight of normal indicator area instances from the
        // assign page entity.
        return BusinessDataServiceHelper.load(AreaRegEnum.NORM_INDCTR_AREA.getEvalObjAreaPageIdOfAssign(),
                "id,areascore,areaweight", new QFilter[] {new QFilter("id", "in", new ArrayList<>(areaInstanceIds))});
    }

    /**
     * 区域实例的指标
     */
    public DynamicObject[] queryIndicator(Long areaInsId, AreaRegEnum areaRegEnum) {
        DynamicObject areaIns = this.domainService.queryAreaIns(areaRegEnum.getAreaRegId(), areaInsId);
        // Custom areas have no indicator rows, so they give an empty array even when the instance
        // exists. A missing instance also gives an empty array rather than null.
        return areaIns == null || AreaRegEnum.CUSTOM_AREA == areaRegEnum ? new DynamicObject[0]
                : areaIns.getDynamicObjectCollection("entryentity").toArray(new DynamicObject[0]);
    }

    /**
     * 常规指标区实例中系统录入（导入得分 iecs）的指标
     */
    public DynamicObject[] queryIndicatorForGen(Long areaInsId) {
        // Keeps only indicators whose evalmode is system input, that is, those carrying an
        // imported iecs score.
        return Arrays.stream(this.queryIndicator(areaInsId, AreaRegEnum.NORM_INDCTR_AREA))
                .filter(indicator -> EvalModeEnum.SYS_INPUT.getCode().equals(indicator.getString("evalmode")))
                .toArray(DynamicObject[]::new);
    }

    public DynamicObject queryIndicatorById(Long indicatorId, AreaRegEnum areaRegEnum) {
        // First finds the ids of instances holding this entry row with a narrow query. It then
        // reloads each full instance through the domain service and scans its rows.
        DynamicObject[] areaInsArr = BusinessDataServiceHelper.load(areaRegEnum.getEvalObjAreaPageIdOfAssign(), "id",
                new QFilter[] {new QFilter("entryentity.id", "=", indicatorId)});
        for (DynamicObject areaIns : areaInsArr) {
            DynamicObject fullAreaIns = this.domainService.queryAreaIns(areaRegEnum.getAreaRegId(), areaIns.getLong("id"));
            if (fullAreaIns == null) {
                continue;
            }
            for (DynamicObject indicator : fullAreaIns.getDynamicObjectCollection("entryentity")) {
                // indicatorId is unboxed for this comparison, so it must not be null. The first
                // matching row is returned; no match across all instances gives null.
                if (indicator.getLong("id") == indicatorId) {
                    return indicator;
                }
            }
        }
        return null;
    }

    /**
     * 按区域实例当前的指标刷新评估行：更新各行的指标，补上实例中新增的指标，导入指标的得分取其系统录入得分
     */
    public void syncIndicatorInfo(DynamicObjectCollection recordEntry, AreaRegEnum areaRegEnum, List<Long> importIndicatorIds) {
        Object parent = recordEntry.getParent();
        // The area instance id is read from the parent record's area field; an entry whose parent
        // is not a DynamicObject uses 0 and so finds no indicators.
        long areaInsId = parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("area") : 0L;
        // LinkedHashMap keeps the instance's row order, so appended rows follow that order.
        Map<Long, DynamicObject> indicators = new LinkedHashMap<>(16);
        for (DynamicObject indicator : this.queryIndicator(areaInsId, areaRegEnum)) {
            indicators.put(indicator.getLong("id"), indicator);
        }
        Set<Long> present = new HashSet<>(16);
        // The first existing row is the template for context fields on added rows. An empty entry
        // gives added rows only the indicator and, if imported, the score.
        DynamicObject template = recordEntry.isEmpty() ? null : recordEntry.get(0);
        for (DynamicObject row : recordEntry) {
            DynamicObject indicator = indicators.get(row.getLong("indicator.id"));
            // Rows whose indicator no longer exists in the instance are kept as they are, not
            // removed.
            if (indicator != null) {
                // Replaces the row's indicator reference with the one just loaded, so later reads
                // see current indicator fields.
                row.set("indicator", indicator);
                present.add(indicator.getLong("id"));
                this.syncImportScore(row, indicator, importIndicatorIds);
            }
        }
        // Example: the entry holds A and B while the instance holds B and C. A stays untouched, B
        // is refreshed and C is appended.
        for (DynamicObject indicator : indicators.values()) {
            if (present.contains(indicator.getLong("id"))) {
                continue;
            }
            DynamicObject row = recordEntry.addNew();
            if (template != null) {
                // Copies the object, activity, area, task, process, node, role and config context,
                // so the new row belongs to the same evaluation as the template.
                for (String field : new String[] {"indactevalobj", "indactivity", "indarea", "indflowrutask",
                    "indflowruproc", "indflowrunode", "indflowrurole", "areaconfentity"}) {
                    row.set(field, template.get(field));
                }
            }
            row.set("indicator", indicator);
            this.syncImportScore(row, indicator, importIndicatorIds);
        }
    }

    private void syncImportScore(DynamicObject row, DynamicObject indicator, List<Long> importIndicatorIds) {
        // Only listed import ids get soe overwritten with the indicator's iecs; a null list leaves
        // every score alone.
        if (importIndicatorIds != null && importIndicatorIds.contains(indicator.getLong("id"))) {
            row.set("soe", indicator.getBigDecimal("iecs"));
        }
    }

    // ---------------------------------------------------------------- 区域评估记录

    /**
     * 任务在各区域的评估记录。键为任务 id 加区域实例 id（指标区域）、加区域配置 id（自定义区域），汇总区为任务 id
     */
    public Map<String, DynamicObject> getEvalRecordMap(Long taskId, List<Long> areaRegIds) {
        // Keys are task id joined to the area instance id for indicator areas, to the area config
        // id for custom areas, and the task id alone for the summary area.
        Map<String, DynamicObject> recordMap = new HashMap<>(16);
        // LinkedHashSet drops repeated area registrations, so records are not loaded twice.
        for (Long areaRegId : new LinkedHashSet<>(areaRegIds)) {
            AreaConfEnum areaConfEnum = AreaConfEnum.get(areaRegId);
            // Registrations unknown to AreaConfEnum have no record entity and are skipped.
            if (areaConfEnum == null) {
                continue;
            }
            for (DynamicObject record : this.domainService.queryRecordsByTasks(areaConfEnum.getAreaRecordEntity(),
                    Collections.singletonList(taskId))) {
                String key;
                if (AssessRuleConstants.SUM_AREA_PK.equals(areaRegId)) {
                    // Example: task 12 gives key "12" for its summary record; a normal area record
                    // with area instance 345 gives "12345".
                    key = String.valueOf(taskId);
                } else if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {
                    key = taskId + "" + record.getLong("areaconf");
                } else {
                    key = taskId + "" + record.getLong("area");
                }
                // A later record with the same key replaces the earlier one.
                recordMap.put(key, record);
            }
        }
        return recordMap;
    }

    public boolean isExistsAreaRecordByTaskAndAreaId(Long taskId, Long areaInsId, Long areaRegId) {
        // Both the check and the delete filter on the task field and the area instance, in the
        // record entity chosen by the area registration.
        return QueryServiceHelper.exists(this.domainService.recordEntity(areaRegId), this.taskAreaFilters(taskId, areaInsId));
    }

    public void deleteAreaRecordByTaskAndAreaId(Long taskId, Long areaInsId, Long areaRegId) {
        DeleteServiceHelper.delete(this.domainService.recordEntity(areaRegId), this.taskAreaFilters(taskId, areaInsId));
    }

    private QFilter[] taskAreaFilters(Long taskId, Long areaInsId) {
        return new QFilter[] {new QFilter(ActEvalObjDetailDomainService.FIELD_TASK, "=", taskId),
            new QFilter("area", "=", areaInsId)};
    }

    /**
     * 保存区域评估记录（作为新记录保存到该区域的记录实体）
     */
    public void saveAreaRecord(DynamicObject record, Long areaRegId) {
        // copyRecord drops id values and copies the rows too, so the saved object carries no id
        // from the source.
        DynamicObject copy = this.copyRecord(record, this.domainService.recordEntity(areaRegId), true);
        SaveServiceHelper.save(new DynamicObject[] {copy});
    }

    /**
     * 合并任务的常规指标区：各行按其所属任务回写到该任务的区域记录，并按计分方式重算区域得分
     */
    public void saveMergeGenAreaRecord(DynamicObject record, String scoreCalcWay) {
        // The calculation way code is mapped to the enum before the shared merge save runs.
        this.saveMergeRecord(record, AssessRuleConstants.NORM_INDCTR_AREA_PK, ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWay));
    }

    /**
     * 合并任务的加减分项区：各行按其所属任务回写，区域得分为各指标得分之和
     */
    public void saveMergeAddSubAreaRecord(DynamicObject record) {
        // The plus/minus area always sums its indicator scores, whatever the form's calculation
        // way.
        this.saveMergeRecord(record, AssessRuleConstants.PLUS_MINUS_AREA_PK, ScoreCalcWayEnum.SUM);
    }

    private void saveMergeRecord(DynamicObject record, Long areaRegId, ScoreCalcWayEnum scoreCalcWay) {
        String entity = this.domainService.recordEntity(areaRegId);
        // All rows are written against the record's own area instance.
        long areaInsId = record.getLong("area");
        Map<Long, List<DynamicObject>> rowsByTask = new LinkedHashMap<>(8);
        for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
            // Rows without an owning task fall back to the record's own task, so unmerged rows
            // land on the host task.
            long taskId = row.getLong("indflowrutask.id");
            rowsByTask.computeIfAbsent(taskId == 0L ? record.getLong("flowrutask.id") : taskId,
                    key -> new ArrayList<>(10)).add(row);
        }
        List<DynamicObject> toSave = new ArrayList<>(rowsByTask.size());
        for (Map.Entry<Long, List<DynamicObject>> taskRows : rowsByTask.entrySet()) {
            // Looks up that task's existing record for the same area instance; when one exists,
            // the first found is updated in place.
            DynamicObject[] existing = this.domainService.queryRecords(entity,
                    this.taskAreaFilters(taskRows.getKey(), areaInsId));
            DynamicObject target;
            if (existing.length > 0) {
                target = existing[0];
            } else {
                // Otherwise a header copy without rows is made and its task fields are set from
                // the row's task, so the new record belongs to that task instead of the host.
                target = this.copyRecord(record, entity, false);
                this.domainService.setTaskFields(target, this.domainService.queryTask(taskRows.getKey()));
            }
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : taskRows.getValue()) {
                long indicatorId = row.getLong("indicator.id");
                // Matches target rows by indicator id and appends a row when none matches. Two
                // source rows for one indicator write into the same target row, and the last one
                // wins.
                DynamicObject targetRow = targetRows.stream().filter(r -> r.getLong("indicator.id") == indicatorId)
                        .findFirst().orElseGet(targetRows::addNew);
                this.copyValues(row, targetRow);
            }
            // The area score is recomputed over all target rows, including rows not touched in
            // this save.
            target.set("ssr", this.areaScore(targetRows, scoreCalcWay));
            target.set("modifytime", new Date());
            toSave.add(target);
        }
        // Records for every task are saved in one call.
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    /**
     * 区域得分：加权为得分 × 权重% 之和，平均加权为得分平均值，累加为得分之和（未评分的行不计）
     */
    private BigDecimal areaScore(Collection<DynamicObject> rows, ScoreCalcWayEnum scoreCalcWay) {
        // Rows without soe are ignored by every calculation way.
        List<DynamicObject> scored = rows.stream().filter(row -> row.getBigDecimal("soe") != null)
                .collect(Collectors.toList());
        if (scored.isEmpty()) {
            // With no scored rows the result is null, so ssr is cleared rather than set to 0.
            return null;
        }
        if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
            BigDecimal weighted = scored.stream().map(row -> {
                // The row's own weight takes precedence over the indicator's weight; when both are
                // missing the row counts as 0.
                BigDecimal weight = row.getBigDecimal("weight") != null ? row.getBigDecimal("weight")
                        : zeroIfNull(row.getBigDecimal("indicator.weight"));
                // Example: soe 80 with weight 30 gives 24, and soe 90 with weight 70 gives 63, so
                // the area score is 87.
                return row.getBigDecimal("soe").multiply(weight).divide(HUNDRED, 10, RoundingMode.HALF_UP);
            }).reduce(BigDecimal.ZERO, BigDecimal::add);
            return ActEvalObjDetailDomainService.plain(weighted);
        }
        BigDecimal sum = scored.stream().map(row -> row.getBigDecimal("soe")).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (scoreCalcWay == ScoreCalcWayEnum.AVG_WEIGHT) {
            // Example: soe 80 and 90 average to 85; unscored rows do not lower the average.
            return ActEvalObjDetailDomainService.plain(sum.divide(BigDecimal.valueOf(scored.size()), 10, RoundingMode.HALF_UP));
        }
        // SUM, and any way not handled above, returns the raw sum without the plain step.
        return sum;
    }

    private DynamicObject copyRecord(DynamicObject source, String entity, boolean withRows) {
        // Builds a fresh object of the target entity and fills it through copyValues, so the
        // source id never carries over.
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entity);
        this.copyValues(source, copy);
        if (withRows) {
            DynamicObjectCollection rows = copy.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : source.getDynamicObjectCollection("entryentity")) {
                this.copyValues(row, rows.addNew());
            }
        }
        return copy;
    }

    private void copyValues(DynamicObject source, DynamicObject target) {
        // Copies every top-level value except id and nested collections. Entry rows are handled
        // separately by the callers.
        for (Map.Entry<String, Object> value : source.values().entrySet()) {
            if (!"id".equals(value.getKey()) && !(value.getValue() instanceof DynamicObjectCollection)) {
                target.set(value.getKey(), value.getValue());
            }
        }
    }

    /**
     * 各任务在该区域的全部指标评估行
     */
    public DynamicObjectCollection getAreaEvalAllRecord(Long areaRegId, List<Long> taskIds) {
        // Rows from all the tasks' records are merged into one standalone collection.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(this.domainService.indicatorRows(
                this.domainService.queryRecordsByTasks(this.domainService.recordEntity(areaRegId), taskIds)));
        return rows;
    }

    /**
     * 指标的全部评估行（按任务先后）
     */
    public DynamicObject[] queryEvalRecordByIndicator(Long indicatorId, AreaRegEnum areaRegEnum) {
        // The task filter accepts every task that exists; ordering follows the domain task order.
        return this.indicatorRecords(areaRegEnum, Collections.singletonList(indicatorId), task -> true)
                .toArray(new DynamicObject[0]);
    }

    /**
     * 指标已处理任务的评估历史，键为指标 id
     */
    public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHis(List<Long> indicatorIds, AreaRegEnum areaRegEnum) {
        // Keeps only rows whose task is processed and groups them by indicator.
        return this.groupByIndicator(indicatorIds, this.indicatorRecords(areaRegEnum, indicatorIds,
                task -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))));
    }

    /**
     * 与任务同一流程实例中已处理任务、该任务本身及其协办任务的指标评估，键为指标 id
     */
    public Map<Long, List<DynamicObject>> queryIndEvalRecordWithCoTask(List<Long> indicatorIds, AreaRegEnum areaRegEnum,
            Long taskId) {
        DynamicObject current = this.queryTaskInfo(taskId);
        // A missing task gives process id 0, which matches no task's process.
        long procId = current == null ? 0L : current.getLong("flowruproc.id");
        return this.groupByIndicator(indicatorIds, this.indicatorRecords(areaRegEnum, indicatorIds,
                task -> task.getLong("flowruproc.id") == procId
                        && (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))
                        || Long.valueOf(task.getLong("id")).equals(taskId)
                        || Long.valueOf(task.getLong("hosttask.id")).equals(taskId))));
    }

    /**
     * 同一节点内上一角色最后任务的指标评估，键为指标 id
     */
    public Map<Long, DynamicObject> queryIndEvalRecordOfPreRoleLastTaskNotCross(Long taskId, AreaRegEnum areaRegEnum) {
        // Uses the no-cross previous role lookup; with no such task the map is empty.
        Long preTaskId = this.queryPreRoleOfNoCrossLastTask(taskId);
        Map<Long, DynamicObject> recordMap = new HashMap<>(16);
        if (preTaskId == null) {
            return recordMap;
        }
        DynamicObject[] records = this.domainService.queryRecordsByTasks(
                this.domainService.recordEntity(areaRegEnum.getAreaRegId()), Collections.singletonList(preTaskId));
        for (DynamicObject row : this.domainService.indicatorRows(records)) {
            // A later row for the same indicator replaces an earlier one.
            recordMap.put(row.getLong("indicator.id"), row);
        }
        return recordMap;
    }

    /**
     * 各任务之前（可跨节点）已处理任务中各指标最近的评分记录与最近的完成情况记录
     */
    public IndicatorEvalRecordBo queryPreTaskCrossEvalRecord(Map<Long, List<Long>> taskIndsMap, AreaRegEnum areaRegEnum) {
        IndicatorEvalRecordBo recordBo = new IndicatorEvalRecordBo();
        String entity = this.domainService.recordEntity(areaRegEnum.getAreaRegId());
        for (Map.Entry<Long, List<Long>> taskInds : taskIndsMap.entrySet()) {
            // Keys and ids go through toLong, because page data may put Integer values into these
            // maps despite the declared types.
            DynamicObject task = this.queryTaskInfo(toLong(taskInds.getKey()));
            if (task == null) {
                continue;
            }
            Set<Long> indicatorIds = taskInds.getValue().stream().map(ActEvalObjDetailApplicationService::toLong)
                    .collect(Collectors.toSet());
            // Previous tasks are the processed tasks of the same process that sort before this
            // task in the domain order. They are then reversed so the newest comes first.
            List<DynamicObject> preTasks = Arrays.stream(this.domainService.queryTasksOfProc(task.getLong("flowruproc.id")))
                    .filter(t -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(t.getString("taskstatus")))
                    .filter(t -> this.domainService.taskOrder().compare(t, task) < 0)
                    .sorted(this.domainService.taskOrder().reversed()).collect(Collectors.toList());
            for (DynamicObject preTask : preTasks) {
                DynamicObject[] records = this.domainService.queryRecordsByTasks(entity,
                        Collections.singletonList(preTask.getLong("id")));
                for (DynamicObject row : this.domainService.indicatorRows(records)) {
                    Long indicatorId = row.getLong("indicator.id");
                    if (!indicatorIds.contains(indicatorId)) {
                        continue;
                    }
                    if (row.getBigDecimal("soe") != null) {
                        // putIfAbsent with the newest-first order keeps the most recent scored row
                        // per indicator. The result maps are shared by all tasks in the input, so
                        // an indicator seen under several tasks keeps the row found first.
                        recordBo.getScoreEvalRecordMap().putIfAbsent(indicatorId, row);
                    }
                    // A row counts as having finish information when any finish field is non-null
                    // and not empty as a string.
                    if (Arrays.stream(FINISH_FIELDS).anyMatch(f -> row.get(f) != null && !"".equals(row.getString(f)))) {
                        recordBo.getFinishEvalRecordMap().putIfAbsent(indicatorId, row);
                    }
                }
            }
        }
        return recordBo;
    }

    /**
     * 交叉评估提交前校验：各任务（含合并任务）所评估的指标都已评分，未评分的返回 {taskId, errorMsg}
     */
    public List<Map<String, Object>> batchCheckIndicatorOfCross(Map<Long, Long> taskObjMap, Map<Long, String> mergeTaskMap,
            Map<Long, List<Long>> taskIndsMap) {
        // Normalizes keys and indicator ids to Long, so the lookups below match regardless of how
        // the page supplied them.
        Map<Long, List<Long>> indsByTask = new HashMap<>(16);
        taskIndsMap.forEach((key, value) -> indsByTask.put(toLong(key),
                value.stream().map(ActEvalObjDetailApplicationService::toLong).collect(Collectors.toList())));
        List<Map<String, Object>> errors = new ArrayList<>(10);
        for (Map.Entry<Long, Long> taskObj : taskObjMap.entrySet()) {
            Long taskId = toLong(taskObj.getKey());
            List<Long> taskIds = new ArrayList<>(10);
            taskIds.add(taskId);
            String merged = mergeTaskMap.get(taskObj.getKey());
            // Merged ids arrive as a comma-separated string. Blanks are skipped and ids already
            // present are not added again. For example, "12, 13,,12" with host 12 gives [12, 13].
            // A non-numeric piece throws NumberFormatException.
            if (merged != null && !merged.trim().isEmpty()) {
                Arrays.stream(merged.split(",")).map(String::trim).filter(id -> !id.isEmpty()).map(Long::valueOf)
                        .filter(id -> !taskIds.contains(id)).forEach(taskIds::add);
            }
            Set<Long> scored = new HashSet<>(16);
            // Scored indicators are collected from the normal and plus/minus records of all these
            // tasks together.
            for (Long areaRegId : Arrays.asList(AssessRuleConstants.NORM_INDCTR_AREA_PK, AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
                this.domainService.indicatorRows(this.domainService.queryRecordsByTasks(
                        this.domainService.recordEntity(areaRegId), taskIds)).stream()
                        .filter(row -> row.getBigDecimal("soe") != null)
                        .forEach(row -> scored.add(row.getLong("indicator.id")));
            }
            // Missing indicators are the distinct expected ones across the group that no task in
            // the group has scored, so a score from any merged task covers the indicator.
            List<Long> missing = taskIds.stream().flatMap(id -> indsByTask.getOrDefault(id, Collections.emptyList()).stream())
                    .distinct().filter(id -> !scored.contains(id)).collect(Collectors.toList());
            if (!missing.isEmpty()) {
                DynamicObject actEvalObj = this.domainService.queryActEvalObj(toLong(taskObj.getValue()));
                String name = actEvalObj == null ? "" : actEvalObj.getString("employee.name");
                Map<String, Object> error = new HashMap<>(4);
                error.put("taskId", taskId);
                // The message carries the employee name (empty when the object is missing) and the
                // count of unscored indicators.
                error.put("errorMsg", ResManager.loadKDString("{0}：有{1}个指标未评分。",
                        "ActEvalObjDetailApplicationService_0", "opmc-epa-business", name, missing.size()));
                errors.add(error);
            }
        }
        return errors;
    }

    private List<DynamicObject> indicatorRecords(AreaRegEnum areaRegEnum, List<Long> indicatorIds,
            Predicate<DynamicObject> taskFilter) {
        // The raw list view lets Integer ids be normalized before the query.
        Set<Long> indicatorSet = ((List<?>) indicatorIds).stream().map(ActEvalObjDetailApplicationService::toLong)
                .collect(Collectors.toSet());
        String entity = this.domainService.recordEntity(areaRegEnum.getAreaRegId());
        // Loads every record containing any of the indicators in its rows.
        DynamicObject[] records = this.domainService.queryRecords(entity,
                new QFilter("entryentity.indicator", "in", new ArrayList<>(indicatorSet)));
        Map<Long, DynamicObject> tasks = this.domainService.queryTasksOfRecords(records);
        // Records whose task cannot be found are dropped before the caller's filter runs, so the
        // filter never sees null.
        List<DynamicObject> ordered = Arrays.stream(records)
                .filter(record -> tasks.containsKey(record.getLong("flowrutask.id")))
                .filter(record -> taskFilter.test(tasks.get(record.getLong("flowrutask.id"))))
                .sorted(Comparator.comparing(record -> tasks.get(record.getLong("flowrutask.id")),
                        this.domainService.taskOrder()))
                .collect(Collectors.toList());
        // The flattened rows are filtered again, because a record also holds rows for other
        // indicators.
        return this.domainService.indicatorRows(ordered.toArray(new DynamicObject[0])).stream()
                .filter(row -> indicatorSet.contains(row.getLong("indicator.id"))).collect(Collectors.toList());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<Long, List<DynamicObject>> groupByIndicator(List<Long> indicatorIds, List<DynamicObject> rows) {
        // 键为调用方给出的 id 对象（页面缓存 JSON 读回的 id 可能是 Integer）
        Map<Long, Object> keys = new HashMap<>(16);
        ((List<?>) indicatorIds).forEach(id -> keys.putIfAbsent(toLong(id), id));
        // Grouping keeps the rows' task order; rows whose id was not requested are keyed by their
        // own Long.
        Map<Object, List<DynamicObject>> grouped = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            Long id = row.getLong("indicator.id");
            grouped.computeIfAbsent(keys.getOrDefault(id, id), key -> new ArrayList<>(10)).add(row);
        }
        // The raw cast means keys may be Integer at runtime despite the declared Long type.
        return (Map) grouped;
    }

    private static Long toLong(Object value) {
        // Non-Long values are parsed through their string form; null becomes "null" and throws
        // NumberFormatException.
        return value instanceof Long ? (Long) value : Long.valueOf(String.valueOf(value));
    }

    // ---------------------------------------------------------------- 自定义区域、汇总、调整记录

    public DynamicObject queryCustomAreaEvalRecord(Long taskId) {
        // Reads the task's custom area record through the domain single-record lookup.
        return this.domainService.queryRecordByTask(this.customRecordEntity(), taskId);
    }

    public DynamicObject queryCustomAreaEvalRecordByConfId(Long taskId, long areaConfId) {
        // Filters on both task and area config; when several match, the first is returned, and
        // none gives null.
        DynamicObject[] records = this.domainService.queryRecords(this.customRecordEntity(),
                new QFilter(ActEvalObjDetailDomainService.FIELD_TASK, "=", taskId), new QFilter("areaconf", "=", areaConfId));
        return records.length == 0 ? null : records[0];
    }

    /**
     * 考核对象该自定义区域配置最近一条已处理任务的记录
     */
    public DynamicObject queryLastCustomAreaRecordByObj(Long actEvalObjId, Long areaConfId) {
        // Among the object's records for this config, returns the latest whose task is processed,
        // or null.
        return this.latestProcessed(this.domainService.queryRecords(this.customRecordEntity(),
                new QFilter("actevalobj", "=", actEvalObjId), new QFilter("areaconf", "=", areaConfId)));
    }

    /**
     * 考核对象各自定义区域配置最近的记录，键为区域配置；键 0 为其中最近的一条
     */
    public Map<Long, DynamicObject> queryLastestCustomAreaRecordByEvalObjId(Long actEvalObjId) {
        DynamicObject[] records = this.domainService.queryRecords(this.customRecordEntity(),
                new QFilter("actevalobj", "=", actEvalObjId));
        Map<Long, DynamicObject> latestMap = new HashMap<>(16);
        // Records are grouped by areaconf; each group's latest processed record goes under its
        // config id.
        Map<Long, List<DynamicObject>> byConf = Arrays.stream(records)
                .collect(Collectors.groupingBy(record -> record.getLong("areaconf")));
        byConf.forEach((confId, confRecords) -> {
            DynamicObject latest = this.latestProcessed(confRecords.toArray(new DynamicObject[0]));
            if (latest != null) {
                latestMap.put(confId, latest);
            }
        });
        // Key 0 holds the latest processed record across all configs.
        DynamicObject latest = this.latestProcessed(records);
        if (latest != null) {
            latestMap.put(0L, latest);
        }
        return latestMap;
    }

    private DynamicObject latestProcessed(DynamicObject[] records) {
        // Tasks are loaded once for all records rather than one query per record.
        Map<Long, DynamicObject> tasks = this.domainService.queryTasksOfRecords(records);
        // Keeps records whose task the domain service reports as processed, then picks the latest
        // modifytime. A null time ranks lowest, and ties go to the higher id. No match gives null.
        return Arrays.stream(records)
                .filter(record -> this.domainService.isProcessed(tasks.get(record.getLong("flowrutask.id"))))
                .max(Comparator.comparing((DynamicObject record) -> record.getDate("modifytime"),
                        Comparator.nullsFirst(Comparator.naturalOrder())).thenComparingLong(record -> record.getLong("id")))
                .orElse(null);
    }

    private String customRecordEntity() {
        return this.domainService.recordEntity(AssessRuleConstants.CUSTOM_AREA_PK);
    }

    /**
     * 考核对象的全部汇总区评估记录
     */
    public DynamicObject[] querySumAreaEvalRecord(Long actEvalObjId) {
        // Every summary record of the object, whatever its task status.
        return this.domainService.queryRecords(this.domainService.sumRecordEntity(),
                new QFilter("actevalobj", "=", actEvalObjId));
    }

    public DynamicObject querySumAreaEvalRecord(Long actEvalObjId, Long taskId) {
        // Filters on both object and task; the first match is returned, or null when there is
        // none.
        DynamicObject[] records = this.domainService.queryRecords(this.domainService.sumRecordEntity(),
                new QFilter("actevalobj", "=", actEvalObjId), new QFilter(ActEvalObjDetailDomainService.FIELD_TASK, "=", taskId));
        return records.length == 0 ? null : records[0];
    }

    public DynamicObject[] querySumAreaEvalRecordByTaskIds(List<Long> taskIds) {
        return this.domainService.queryRecordsByTasks(this.domainService.sumRecordEntity(), taskIds);
    }

    /**
     * 考核对象已处理任务及当前任务的汇总记录（累计填报）
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        // Delegates to the shared object-up-to-task query on the summary record entity.
        return this.domainService.queryObjRecordsUpToTask(this.domainService.sumRecordEntity(), actEvalObjId, taskId);
    }

    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        // Same up-to-task query against the adjustment record entity.
        return this.domainService.queryObjRecordsUpToTask(ActEvalObjDetailDomainService.ENTITY_ADJ_RECORD, actEvalObjId, taskId);
    }

    /**
     * 考核对象的批量调分记录
     */
    public DynamicObject[] queryBatchAdjScoreRecord(Long actEvalObjId) {
        return this.domainService.queryRecords(ActEvalObjDetailDomainService.ENTITY_ADJ_RECORD,
                new QFilter("actevalobj", "=", actEvalObjId));
    }

    /**
     * 考核对象各节点的节点得分：节点上已处理任务汇总得分按角色权重的加权平均（字段 flowrunode、sont）
     */
    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        // Only summary records with an overall score ose whose task is processed are counted.
        // Ordering by task order makes nodes appear in the order they were first processed.
        DynamicObject[] sumRecords = this.querySumAreaEvalRecord(actEvalObjId);
        Map<Long, DynamicObject> tasks = this.domainService.queryTasksOfRecords(sumRecords);
        Map<Long, List<DynamicObject>> byNode = new LinkedHashMap<>(8);
        Arrays.stream(sumRecords).filter(record -> record.getBigDecimal("ose") != null)
                .filter(record -> this.domainService.isProcessed(tasks.get(record.getLong("flowrutask.id"))))
                .sorted(Comparator.comparing(record -> tasks.get(record.getLong("flowrutask.id")), this.domainService.taskOrder()))
                .forEach(record -> byNode.computeIfAbsent(tasks.get(record.getLong("flowrutask.id")).getLong("flowrunode.id"),
                        key -> new ArrayList<>(4)).add(record));
        List<DynamicObject> results = new ArrayList<>(byNode.size());
        for (Map.Entry<Long, List<DynamicObject>> node : byNode.entrySet()) {
            BigDecimal weighted = BigDecimal.ZERO;
            BigDecimal totalWeight = BigDecimal.ZERO;
            for (DynamicObject record : node.getValue()) {
                // The role weight is read from the task's run role.
                BigDecimal roleWeight = tasks.get(record.getLong("flowrutask.id")).getBigDecimal("flowrurole.roleweight");
                // A missing or zero role weight counts as 1, so a node with no weights gives a
                // plain average.
                roleWeight = roleWeight == null || roleWeight.signum() == 0 ? BigDecimal.ONE : roleWeight;
                weighted = weighted.add(record.getBigDecimal("ose").multiply(roleWeight));
                totalWeight = totalWeight.add(roleWeight);
            }
            // Results are new objects built in memory; nothing is saved here.
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject("epa_actevalobjndr");
            result.set("actevalobj", actEvalObjId);
            result.set("flowrunode", node.getKey());
            // Example: ose 80 with weight 2 and ose 90 with weight 1 give (160 + 90) / 3 = 83.33
            // before the plain step.
            result.set("sont", ActEvalObjDetailDomainService.plain(weighted.divide(totalWeight, 10, RoundingMode.HALF_UP)));
            results.add(result);
        }
        return results.toArray(new DynamicObject[0]);
    }

    // ---------------------------------------------------------------- 过程权限

    /**
     * 动态权限中某流程节点（定义）的区域、字段权限
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyFieldNew(Long permissionId, Long flowNodeDefId) {
        // Asks for the permissions of this node definition only, then reads that node's area
        // entries; when there are none, the list is empty.
        DynamicPermissionConfigVO configVO = new DynPermissionConfigService()
                .getDynamicPermissions(permissionId, Collections.singletonList(flowNodeDefId));
        List<ContentAreaEntryEvaDto> dtos = new ArrayList<>(10);
        for (ContentAreaEntry areaEntry : configVO.getContentAreaEntriesMap()
                .getOrDefault(flowNodeDefId, Collections.emptyList())) {
            ContentAreaEntryEvaDto dto = new ContentAreaEntryEvaDto();
            dto.setAreaPageId(areaEntry.getAreapageId());
            dto.setAreaPageInsId(areaEntry.getAreapageInsId());
            dto.setAreaDisplayItem(areaEntry.getAreaDisplay());
            dto.setAreaModifyItem(areaEntry.getAreaModify());
            // Each field entry's display, modify and must-input settings are copied into the area
            // DTO's field list.
            for (ContentFieldEntry fieldEntry : areaEntry.getFieldEntries()) {
                ContentFieldEntryEvaDto fieldDto = new ContentFieldEntryEvaDto();
                fieldDto.setAreaFieldId(fieldEntry.getAreaFieldId());
                fieldDto.setFieldDisplayItem(fieldEntry.getFieldDisplay());
                fieldDto.setFieldModifyItem(fieldEntry.getFieldModify());
                fieldDto.setFieldMustInputItem(fieldEntry.getFieldMustInput());
                dto.getContentfieldentry().add(fieldDto);
            }
            dtos.add(dto);
        }
        return dtos;
    }

    /**
     * 动态权限中某流程节点（定义）的评分展示范围：评分内容编码 - 展示范围编码
     */
    public Map<String, Object> queryProcessPermSettingScopeNew(Long permissionId, Long flowNodeDefId) {
        DynamicPermissionConfigVO configVO = new DynPermissionConfigService()
                .getDynamicPermissions(permissionId, Collections.singletonList(flowNodeDefId));
        Map<String, Object> scopeMap = new HashMap<>(8);
        for (ScopeAreaEntry scope : configVO.getScopeAreaEntriesMap().getOrDefault(flowNodeDefId, Collections.emptyList())) {
            // Each scope resolves its content and show area numbers. A scope with either record
            // missing is skipped, and a later scope with the same content number replaces the
            // earlier one.
            DynamicObject content = BusinessDataServiceHelper.loadSingle(scope.getScoreContentId(), ENTITY_SCORE_CONTENT);
            DynamicObject showArea = BusinessDataServiceHelper.loadSingle(scope.getScoreShowAreaId(), ENTITY_SCORE_SHOW_AREA);
            if (content != null && showArea != null) {
                scopeMap.put(content.getString("number"), showArea.getString("number"));
            }
        }
        return scopeMap;
    }

    /**
     * 流程实例各节点（定义）的匿名设置，键为节点定义主键
     */
    public Map<Long, String> queryAnonymous(Long permissionId, Long flowRuProcId) {
        Map<Long, String> anonymityMap = new HashMap<>(8);
        // A null process id is queried as 0.
        for (DynamicObject node : this.domainService.queryRuNodes(flowRuProcId == null ? 0L : flowRuProcId)) {
            long defNodeId = node.getLong("flownodedef.id");
            DynamicObject defNode = BusinessDataServiceHelper.loadSingle(defNodeId, ActEvalObjDetailDomainService.ENTITY_DEF_NODE);
            String anonymity = defNode == null ? null : defNode.getString("anonymity");
            // Any setting other than the anonymous code, including a missing definition, is
            // normalized to not_anonymous.
            anonymityMap.put(defNodeId, ProcPermAnonymityEnum.ANONYMOUS.getCode().equals(anonymity)
                    ? anonymity : "not_anonymous");
        }
        return anonymityMap;
    }

    /**
     * 任务的查看权限：所在节点序号、角色轮次、匿名设置、流程实例、角色、被考核人用户，及该节点的评分展示范围
     */
    public Map<String, Object> queryPermissionConfig(Long taskId) {
        DynamicObject task = this.queryTaskInfo(taskId);
        // A missing task gives an empty map rather than null.
        return task == null ? new HashMap<>(0) : this.permissionConfig(task);
    }

    /**
     * 各任务节点的查看权限，键为任务所在节点的节点定义主键；这些任务所在流程实例中其他有任务的节点（如当前处理中的节点）一并给出
     */
    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIds) {
        Map<Long, Object> permMap = new HashMap<>(16);
        Set<Long> procIds = new LinkedHashSet<>(8);
        for (DynamicObject task : this.domainService.queryTasks(taskIds)) {
            // The first task seen for a node definition decides that node's config; later tasks on
            // the same definition are ignored.
            permMap.putIfAbsent(task.getLong("flowrunode.flownodedef.id"), this.permissionConfig(task));
            procIds.add(task.getLong("flowruproc.id"));
        }
        // Then fills in node definitions from all tasks of the same processes, without overwriting
        // entries already set.
        for (Long procId : procIds) {
            for (DynamicObject task : this.domainService.queryTasksOfProc(procId)) {
                permMap.putIfAbsent(task.getLong("flowrunode.flownodedef.id"), this.permissionConfig(task));
            }
        }
        return permMap;
    }

    private Map<String, Object> permissionConfig(DynamicObject task) {
        DynamicObject actEvalObj = this.domainService.queryActEvalObjByTask(task);
        DynamicObject activity = actEvalObj == null ? null : this.queryActivityById(actEvalObj.getLong("activity.id"));
        long permissionId = activity == null ? 0L : activity.getLong("dynamicpermission.id");
        long defNodeId = task.getLong("flowrunode.flownodedef.id");
        Map<String, Object> config = new HashMap<>(16);
        // Scope entries are put first, so a content number equal to one of the fixed keys below is
        // overwritten by that key.
        config.putAll(this.queryProcessPermSettingScopeNew(permissionId, defNodeId));
        config.put("flowrunodeIndex", task.getInt("flowrunode.index"));
        config.put("turnoversort", task.getInt("flowrurole.turnoversort"));
        config.put("flowruroleId", task.getLong("flowrurole.id"));
        config.put("evalflowinsId", task.getLong("flowruproc.id"));
        // Anonymity of this task's node definition, with not_anonymous when the node is not found.
        config.put("anonymous", this.queryAnonymous(permissionId, task.getLong("flowruproc.id"))
                .getOrDefault(defNodeId, "not_anonymous"));
        long employeeId = actEvalObj == null ? 0L : actEvalObj.getLong("employee.id");
        Map<Long, Long> userIds = this.domainService.queryUserIdsByEmployeeIds(Collections.singletonList(employeeId));
        // The user id is 0 when the employee has no mapped user or the object is missing.
        config.put("currActEvalUserId", userIds.getOrDefault(employeeId, 0L));
        return config;
    }
}
