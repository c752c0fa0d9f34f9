/*
 * Holds the rules of the result-summary node (node 5) that the other summary services share.
 * getToBePerfSumCommonFilter and checkEvaObjNotInToBeMP express the same to-be-summarised rule,
 * once as a query filter and once in memory, so a change to one must be mirrored in the other.
 * getPerfSumDataDealSetByActivityId builds an activity's summary settings by layering workflow
 * values over assessment-form values over defaults; the export formatting reuses these settings.
 * calcLevelEntryByScore maps a score to a level entry through the level's score map. notSummary
 * and addMpResultModifyLog write evaluation objects and change-log rows.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopEndWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/**
 * 结果汇总（考核节点 5）的汇总结果领域服务：待汇总范围、汇总设置、分数换算等级、汇总结果修改日志与导出
 */
public class PerfSumResultDomainService {

    /** 结果汇总节点 */
    public static final long PERF_SUM_NODE = 5L;

    private static final String ENTITY_ACTEVALOBJ = "epa_actevalobj";

    private static final String ENTITY_ACTIVITY = "epa_activity";

    private static final String ENTITY_PERF_WORKFLOW = "epa_perfworkflow";

    private static final String ENTITY_ASSESS_FORM = "epa_assessform";

    private static final String ENTITY_SCORE_SYSTEM = "hbss_scoresystem";

    /** 汇总结果修改日志 */
    private static final String ENTITY_MP_RESULT_LOG = "epa_mpresultmodifylog";

    /** 分值对应绩效等级规则：按默认（不做分值映射） */
    private static final String LEVEL_SCORE_MAP_DEFAULT = "20";

    /** 比较符：小于（大于） */
    private static final String OPERATION_LT = "10";

    /** 比较符：小于等于（大于等于） */
    private static final String OPERATION_LE = "20";

    /**
     * Shared helper for every epa_actevalobj query and save made by this instance.
     */
    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper(ENTITY_ACTEVALOBJ);

    /**
     * 待汇总列表的公共条件：首个节点为已加入的对象，否则为上一节点（nodeindex 少 1）已完成的对象；以及汇总节点进行中的对象
     */
    public QFilter getToBePerfSumCommonFilter(Integer nodeIndex) {
        // A null or 1 node index means the summary node comes first, so the preceding state is
        // simply joined; otherwise the object must have completed the node before it. Example:
        // nodeIndex 3 selects nodeindex 2 with completed status.
        QFilter preFilter = nodeIndex == null || nodeIndex == 1
                ? new QFilter("assessstaus", "=", AssessStausEnum.JOINED.getStatus())
                : new QFilter("nodeindex", "=", nodeIndex - 1).and("nodestatus", "=", AssessStausEnum.COMPLETED.getStatus());
        // The OR keeps objects that are already in the summary node with in-progress status on the
        // list, giving preFilter OR (node 5 AND in progress).
        return preFilter.or(new QFilter("assessnode", "=", PERF_SUM_NODE)
                .and("nodestatus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus()));
    }

    /**
     * 评估对象是否不在该节点的待汇总列表中（与 getToBePerfSumCommonFilter 同一条件）
     */
    public boolean checkEvaObjNotInToBeMP(int nodeIndex, DynamicObject evalObj) {
        // A null object counts as not on the list, so callers report it as a failure.
        if (evalObj == null) {
            return true;
        }
        String nodeStatus = evalObj.getString("nodestatus");
        // This check takes a primitive index, so only the value 1 switches to the joined test; the
        // query filter also treats null as the first node.
        boolean inPre = nodeIndex == 1 ? AssessStausEnum.JOINED.getStatus().equals(evalObj.getString("assessstaus"))
                : evalObj.getInt("nodeindex") == nodeIndex - 1 && AssessStausEnum.COMPLETED.getStatus().equals(nodeStatus);
        // Reads assessnode.id, while the query filter compares assessnode directly.
        boolean inSum = evalObj.getLong("assessnode.id") == PERF_SUM_NODE
                && AssessStausEnum.HAVE_IN_HAND.getStatus().equals(nodeStatus);
        return !(inPre || inSum);
    }

    /**
     * 考核活动中待汇总的评估对象（导入汇总结果时按绩效档案编码匹配）
     */
    public DynamicObject[] queryToBePerfSumObj4Import(Long activityId, Integer nodeIndex) {
        // The activity filter and the common filter are separate array entries, so both must hold.
        QFilter filter = new QFilter("activity", "=", activityId);
        return this.evalObjHelper.query(new QFilter[]{filter, this.getToBePerfSumCommonFilter(nodeIndex)});
    }

    /**
     * 评估对象及其汇总结果字段（mpsop、mplop、mpsopgenway、mpsopendway、mprealrule）
     */
    public DynamicObject[] queryEvalObjWithMpResultById(List<Long> evalObjIds) {
        return this.evalObjHelper.query(null, new QFilter[]{new QFilter("id", "in", evalObjIds)}, "id");
    }

    /**
     * 考核活动及其考核表、绩效流程（活动未设置时取执行计划的绩效流程）
     */
    public DynamicObject queryAssessFormByActivity(Long activityId) {
        // When the activity has no workflow of its own, the in-memory object gets the execute
        // scheme's workflow, so later reads of perfworkflow.id see that fallback; the change is
        // not saved here.
        DynamicObject activity = new HRBaseServiceHelper(ENTITY_ACTIVITY).loadSingle(activityId);
        if (activity != null && activity.getLong("perfworkflow.id") == 0L) {
            activity.set("perfworkflow", activity.get("executescheme.perfworkflow"));
        }
        return activity;
    }

    /**
     * 汇总得分是否在允许的分数范围内
     */
    public boolean validMpSop(BigDecimal mpSop) {
        // Both bounds are inclusive and null is invalid; the bounds are the fixed constants, not
        // the score-system bounds held in PerfSumResultSetBo.
        return mpSop != null && mpSop.compareTo(PerformSummaryConstants.MIN_SCORE_BIG) >= 0
                && mpSop.compareTo(PerformSummaryConstants.MAX_SCORE_BIG) <= 0;
    }

    /**
     * 考核活动的汇总设置：先取考核表的小数位数、舍入方式、评分体系与汇总绩效等级，onlyAssessForm 为 false 时
     * 再以绩效流程中结果汇总的设置（mpnumaccuracy、mpscaletype、scoresystem、sumperflevel）覆盖；分数上下限取自评分体系
     */
    public PerfSumResultSetBo getPerfSumDataDealSetByActivityId(Long activityId, boolean onlyAssessForm) {
        PerfSumResultSetBo bo = new PerfSumResultSetBo();
        // These defaults (2 decimals, half-up rounding) apply when activityId is null or no form
        // or workflow value is set.
        bo.setNumAccuracy("2");
        bo.setScaleType(ScalaTypeEnum.ROUND_HALF_UP.getValue());
        DynamicObject activity = activityId == null ? null : this.queryAssessFormByActivity(activityId);
        long scoreSystemId = 0L;
        long perfLevelId = 0L;
        // The form is skipped when the activity is missing or its form id is 0.
        DynamicObject assessForm = activity == null || activity.getLong("assessform.id") == 0L ? null
                : BusinessDataServiceHelper.loadSingle(activity.getLong("assessform.id"), ENTITY_ASSESS_FORM);
        if (assessForm != null) {
            // Null or empty strings do not override, so a blank field keeps the earlier value.
            setIfNotEmpty(assessForm.getString("numaccuracy"), bo::setNumAccuracy);
            setIfNotEmpty(assessForm.getString("scaletype"), bo::setScaleType);
            scoreSystemId = assessForm.getLong("scoresystem.id");
            perfLevelId = assessForm.getLong("sumperflevel.id");
        }
        DynamicObject perfWorkflow = activity == null || activity.getLong("perfworkflow.id") == 0L ? null
                : BusinessDataServiceHelper.loadSingle(activity.getLong("perfworkflow.id"), ENTITY_PERF_WORKFLOW);
        // With onlyAssessForm true, the form's values are final.
        if (!onlyAssessForm && perfWorkflow != null) {
            setIfNotEmpty(perfWorkflow.getString("mpnumaccuracy"), bo::setNumAccuracy);
            setIfNotEmpty(perfWorkflow.getString("mpscaletype"), bo::setScaleType);
            // A zero id in the workflow keeps the form's id. Example: form score system 7 with
            // workflow 0 gives 7, and workflow 9 gives 9.
            scoreSystemId = perfWorkflow.getLong("scoresystem.id") != 0L ? perfWorkflow.getLong("scoresystem.id") : scoreSystemId;
            perfLevelId = perfWorkflow.getLong("sumperflevel.id") != 0L ? perfWorkflow.getLong("sumperflevel.id") : perfLevelId;
        }
        DynamicObject scoreSystem = scoreSystemId == 0L ? null
                : BusinessDataServiceHelper.loadSingle(scoreSystemId, ENTITY_SCORE_SYSTEM);
        // A missing score system or a missing bound falls back to the constant range; the bounds
        // are stored as plain strings.
        BigDecimal maxScore = scoreSystem == null ? null : scoreSystem.getBigDecimal("maxscore");
        BigDecimal minScore = scoreSystem == null ? null : scoreSystem.getBigDecimal("minscore");
        bo.setMaxScore((maxScore == null ? PerformSummaryConstants.MAX_SCORE_BIG : maxScore).toPlainString());
        bo.setMinScore((minScore == null ? PerformSummaryConstants.MIN_SCORE_BIG : minScore).toPlainString());
        // 0 becomes null, so callers can test for the absence of a score system.
        bo.setScoreSystemId(scoreSystemId == 0L ? null : scoreSystemId);
        DynamicObject perfLevel = perfLevelId == 0L ? null : new PerfLevelEntityService().loadSingle(perfLevelId);
        // perfLevelId and the name map stay unset when no level loads; the map is keyed by entry
        // seq as text, which is what the export uses to turn a stored mplop seq into a name.
        if (perfLevel != null) {
            bo.setPerfLevelId(perfLevelId);
            perfLevel.getDynamicObjectCollection("entryentity").stream()
                    .sorted(Comparator.comparingInt(level -> level.getInt("seq")))
                    .forEach(level -> bo.getLevelNameMap().put(level.getString("seq"), level.getString("levelname")));
        }
        return bo;
    }

    /**
     * 绩效等级在该评分体系下是否按分值映射等级
     */
    public boolean isScoreMappingLeval(Long scoreSystemId, Long perfLevelId) {
        // Null ids or level 0 return false without a load; a scoreSystemId of 0 passes through and
        // matches any mapping row in getScoreMap.
        if (scoreSystemId == null || perfLevelId == null || perfLevelId == 0L) {
            return false;
        }
        DynamicObject perfLevel = new PerfLevelEntityService().loadSingle(perfLevelId);
        return perfLevel != null && this.getScoreMap(perfLevel, scoreSystemId) != null;
    }

    /**
     * 按分值映射把分数换算为绩效等级分录主键，无法换算时为 null
     */
    public String calcLevelByScore(long perfLevelId, long scoreSystemId, BigDecimal score) {
        DynamicObject levelEntry = this.calcLevelEntryByScore(perfLevelId, scoreSystemId, score);
        // Returns the entry's primary key as text, not its seq.
        return levelEntry == null ? null : String.valueOf(levelEntry.getPkValue());
    }

    /**
     * 按分值映射把分数换算为绩效等级分录：取该评分体系（为 0 时取首个）支持映射的分值对应行中，首个上下限包含该分数的
     * 分值区间的等级序号；上下限为空或 0 时该侧不限，比较符 10 为开区间、20 为闭区间
     */
    public DynamicObject calcLevelEntryByScore(long perfLevelId, long scoreSystemId, BigDecimal score) {
        // Level 0 or a null score returns null without loading anything.
        DynamicObject perfLevel = perfLevelId == 0L || score == null ? null : new PerfLevelEntityService().loadSingle(perfLevelId);
        DynamicObject scoreMap = perfLevel == null ? null : this.getScoreMap(perfLevel, scoreSystemId);
        if (scoreMap == null) {
            return null;
        }
        // Ranges are checked in stored order and the first match wins, so overlapping ranges
        // resolve to the earlier row.
        for (DynamicObject scoreRange : scoreMap.getDynamicObjectCollection("scoresubentryentity")) {
            // Example: a range of max 90 with op 10 and min 80 with op 20 accepts 80 and 85 but
            // rejects 90, because 90 is not below 90.
            if (inRange(score, scoreRange.getBigDecimal("maxscore"), scoreRange.getString("scoremaxoperation"), true)
                    && inRange(score, scoreRange.getBigDecimal("minscore"), scoreRange.getString("scoreminoperation"), false)) {
                String seq = scoreRange.getString("seq");
                // The matched range's seq picks the level entry with the same seq; if none exists,
                // null is returned at once and later ranges are not tried.
                return perfLevel.getDynamicObjectCollection("entryentity").stream()
                        .filter(level -> level.getString("seq").equals(seq)).findFirst().orElse(null);
            }
        }
        return null;
    }

    /**
     * 暂不汇总：待汇总列表中的评估对象直接结束结果汇总节点，不产生汇总结果；其余对象返回失败信息
     */
    public List<String> notSummary(IListView view, DynamicObject[] evalObjs) {
        Object nodeIndexParam = view.getFormShowParameter().getCustomParam("nodeindex");
        // nodeindex comes from the list view's custom parameter, and its absence means 1; a
        // non-numeric value throws NumberFormatException.
        int nodeIndex = nodeIndexParam == null ? 1 : Integer.parseInt(nodeIndexParam.toString());
        List<String> failMessages = new ArrayList<>(10);
        List<DynamicObject> passed = new ArrayList<>(10);
        // All objects saved in this call share one timestamp.
        Date now = new Date();
        for (DynamicObject evalObj : evalObjs) {
            if (this.checkEvaObjNotInToBeMP(nodeIndex, evalObj)) {
                failMessages.add(ResManager.loadKDString("{0}（{1}）： “结果汇总>待汇总”列表找不到该数据，操作失败。",
                        "PerfSumResultDomainService_0", "opmc-epa-business",
                        evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")));
                continue;
            }
            // Ends the node directly as MPED with end way NOT_SUMMARY and clears score, level and
            // generation way, so no summary result remains; unlike dealEndEvalSum, no final fields
            // are set.
            evalObj.set("assessnode", PERF_SUM_NODE);
            evalObj.set("nodeindex", nodeIndex);
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            evalObj.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus());
            evalObj.set("mpsopendway", MpSopEndWayEnum.NOT_SUMMARY.getCode());
            evalObj.set("mpsop", null);
            evalObj.set("mplop", null);
            evalObj.set("mpsopgenway", null);
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", now);
            passed.add(evalObj);
        }
        if (!passed.isEmpty()) {
            // Only passing objects are saved, in one call, and only when at least one passed.
            this.evalObjHelper.save(passed.toArray(new DynamicObject[0]));
        }
        // Only failures are returned, so an empty list means every object succeeded.
        return failMessages;
    }

    /**
     * 记录汇总结果的产生（修改、导入）：每个评估对象一行日志，带修改原因
     */
    public void addMpResultModifyLog(DynamicObjectCollection evalObjs, Map<Long, Object> reasonMap, MpSopGenWayEnum genWay) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper(ENTITY_MP_RESULT_LOG);
        List<DynamicObject> logs = new ArrayList<>(evalObjs.size());
        Date now = new Date();
        // One user id and one timestamp are shared by all log rows of this call.
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject evalObj : evalObjs) {
            DynamicObject log = logHelper.generateEmptyDynamicObject();
            long evalObjId = evalObj.getLong("id");
            log.set("actevalobj", evalObjId);
            log.set("activity", evalObj.getLong("activity.id"));
            // Each row copies the object's current mpsop and mplop, so callers must set those
            // before logging.
            log.set("mpsop", evalObj.getBigDecimal("mpsop"));
            log.set("mplop", evalObj.getString("mplop"));
            // Every row gets the same generation way; genWay must not be null, or getCode throws.
            log.set("mpsopgenway", genWay.getCode());
            // A missing map or a missing entry gives an empty reason, not null.
            Object reason = reasonMap == null ? null : reasonMap.get(evalObjId);
            log.set("reason", reason == null ? "" : reason.toString());
            log.set("modifier", userId);
            log.set("modifytime", now);
            logs.add(log);
        }
        if (!logs.isEmpty()) {
            logHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 导出汇总结果：汇总等级由序号换成等级名称，汇总得分按该考核活动的小数位数与舍入方式处理
     */
    public void assembleMpResultExport(BeforeWriteDataEventArgs args, List<Map<Integer, Map<String, Object>>> tplDataRows) {
        // Settings are cached per activity number for the whole export, so each activity is loaded
        // once.
        Map<String, PerfSumResultSetBo> setBoMap = new HashMap<>(4);
        HRBaseServiceHelper activityHelper = new HRBaseServiceHelper(ENTITY_ACTIVITY);
        for (Map<Integer, Map<String, Object>> row : tplDataRows) {
            // The activity number is found by scanning the row's cells for key activity.number;
            // rows without it share the key "".
            String activityNumber = row.values().stream().filter(cell -> "activity.number".equals(cell.get("key")))
                    .map(cell -> String.valueOf(cell.get("val"))).findFirst().orElse("");
            PerfSumResultSetBo setBo = setBoMap.computeIfAbsent(activityNumber, number -> {
                DynamicObject activity = activityHelper.queryOriginalOne("id", new QFilter("number", "=", number));
                // An unknown number gives a null activity id, so that key gets the default
                // settings.
                return this.getPerfSumDataDealSetByActivityId(activity == null ? null : activity.getLong("id"), false);
            });
            for (Map<String, Object> cell : row.values()) {
                Object val = cell.get("val");
                // Null or empty cells are left as they are.
                if (val == null || "".equals(val.toString())) {
                    continue;
                }
                // mplop cells hold a level seq; it is replaced by its name only when the activity
                // has a level, and an unknown seq stays unchanged.
                if ("mplop".equals(cell.get("key")) && setBo.getPerfLevelId() != null) {
                    cell.put("val", setBo.getLevelNameMap().getOrDefault(val.toString(), val.toString()));
                } else if ("mpsop".equals(cell.get("key"))) {
                    // The score is rescaled to the activity's precision and rounding, for example
                    // 87.456 with precision 2 and half-up gives 87.46; a non-numeric value throws
                    // NumberFormatException.
                    cell.put("val", new BigDecimal(val.toString()).setScale(Integer.parseInt(setBo.getNumAccuracy()),
                            ScalaTypeEnum.get(setBo.getScaleType()).getType()).toPlainString());
                }
            }
        }
        // The edited rows are written back to the export event.
        args.setTplDataRows(tplDataRows);
    }

    /**
     * Returns the first mapping row whose score system matches (any row when the id is 0) and
     * whose mapping rule is not the default "20", which means no score mapping.
     */
    private DynamicObject getScoreMap(DynamicObject perfLevel, long scoreSystemId) {
        for (DynamicObject scoreMap : perfLevel.getDynamicObjectCollection("scoremapentryentity")) {
            if ((scoreSystemId == 0L || scoreMap.getLong("scoresystem.id") == scoreSystemId)
                    && !LEVEL_SCORE_MAP_DEFAULT.equals(scoreMap.getString("levelscoremap"))) {
                return scoreMap;
            }
        }
        return null;
    }

    private static boolean inRange(BigDecimal score, BigDecimal bound, String operation, boolean upper) {
        // A missing bound or one equal to zero means no limit on that side, so a real bound of 0
        // is also treated as unbounded.
        if (bound == null || bound.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        // The operands are ordered so that a positive result means the score lies inside on that
        // side, for upper and lower bounds alike.
        int compare = upper ? bound.compareTo(score) : score.compareTo(bound);
        if (OPERATION_LT.equals(operation)) {
            return compare > 0;
        }
        // Operation 10 is strict and 20 is inclusive; any other code counts as satisfied.
        return !OPERATION_LE.equals(operation) || compare >= 0;
    }

    private static void setIfNotEmpty(String value, Consumer<String> setter) {
        if (value != null && !value.isEmpty()) {
            setter.accept(value);
        }
    }
}
