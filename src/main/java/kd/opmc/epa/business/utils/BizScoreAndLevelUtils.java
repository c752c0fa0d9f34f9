/*
 * Converts between performance levels and scores. Level maps come from a perf level's entryentity
 * rows ordered by seq, either for given ids or for the levels an activity uses in its evaluation
 * and performance-summary nodes. A node's level is resolved from the activity's assess form and
 * perf workflow, falling back to its execution scheme. Scores map to a level seq either through
 * AssessFormDomainService or by scanning the score ranges for one scoring system.
 */
package kd.opmc.epa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * 绩效等级（hbss_perflevel）与评分的换算：entryentity[seq、levelname] 为等级，scoremapentryentity[scoresystem、
 * levelscoremap、scoresubentryentity[seq、minscore、scoreminoperation、maxscore、scoremaxoperation]] 为各评分体系下
 * 等级的分值区间（levelscoremap 为 20 时不映射；比较符 10 开区间、20 闭区间；上下限为空或 0 时该侧不限）
 */
public final class BizScoreAndLevelUtils {

    private static final String ENTITY_PERF_LEVEL = "hbss_perflevel";

    private BizScoreAndLevelUtils() {
    }

    /**
     * 绩效等级各等级按顺序号排列的 map，键、值分别取等级分录的 keyStr、valueStr 字段（如 seq -> levelname）；
     * 只有 id 的绩效等级从库中读取
     */
    public static Map<String, String> getLevelMapByPerfLevelDyn(DynamicObject perfLevelDyn, String keyStr, String valueStr) {
        Map<String, String> levelMap = new LinkedHashMap<>(16);
        DynamicObject perfLevel = perfLevelDyn;
        // A perf level with no entry rows but a non-zero id is reloaded in full, so a reference
        // that holds only the id still yields its entries.
        if (perfLevel != null && perfLevel.getDynamicObjectCollection("entryentity").isEmpty() && perfLevel.getLong("id") != 0L) {
            perfLevel = BusinessDataServiceHelper.loadSingle(perfLevel.getLong("id"), ENTITY_PERF_LEVEL);
        }
        if (perfLevel != null) {
            // Sorting by seq before inserting fixes the LinkedHashMap order. Rows that share a key
            // value keep the value of the later row.
            perfLevel.getDynamicObjectCollection("entryentity").stream()
                    .sorted(Comparator.comparingInt(level -> level.getInt("seq")))
                    .forEach(level -> levelMap.put(level.getString(keyStr), level.getString(valueStr)));
        }
        return levelMap;
    }

    /**
     * 绩效等级 id -> 其等级 map
     */
    public static Map<Long, Map<String, String>> getPerfLevelEntryMapByPerfLevelIds(List<Long> perfLevelIds, String keyStr,
            String valueStr) {
        Map<Long, Map<String, String>> perfLevelMap = new LinkedHashMap<>(perfLevelIds.size());
        // Only id and entryentity are loaded. Ids that are not found are absent from the result,
        // and map order follows the loaded array.
        for (DynamicObject perfLevel : BusinessDataServiceHelper.load(ENTITY_PERF_LEVEL, "id,entryentity",
                new QFilter[]{new QFilter("id", "in", perfLevelIds)})) {
            perfLevelMap.put(perfLevel.getLong("id"), getLevelMapByPerfLevelDyn(perfLevel, keyStr, valueStr));
        }
        return perfLevelMap;
    }

    /**
     * 考核活动用到的绩效等级（评估与绩效总结节点）id -> 其等级 map
     */
    public static Map<Long, Map<String, String>> getPerfLevelIdLevelSeqLevelNameMap(long activityId, String keyStr,
            String valueStr) {
        // The LinkedHashSet keeps a level used by both nodes only once, so it is loaded a single
        // time.
        Set<Long> perfLevelIds = new LinkedHashSet<>(4);
        for (NodeTabMapEnum node : new NodeTabMapEnum[]{NodeTabMapEnum.EVAL_PROCESS, NodeTabMapEnum.PERF_SUM}) {
            getPerfLevelByNodeIdAndActivityId(node.getNodeId(), activityId).forEach(level -> perfLevelIds.add(level.getLong("id")));
        }
        return getPerfLevelEntryMapByPerfLevelIds(new ArrayList<>(perfLevelIds), keyStr, valueStr);
    }

    /**
     * 考核活动某节点使用的绩效等级：评估节点取考核表的汇总等级，其他节点取绩效流程的汇总等级（未设置时取考核表的）；
     * 活动的考核表、绩效流程未设置时取执行计划的
     */
    public static List<DynamicObject> getPerfLevelByNodeIdAndActivityId(long assessNodeId, long activityId) {
        List<DynamicObject> perfLevels = new ArrayList<>(1);
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(activityId, "epa_activity");
        if (activity == null) {
            return perfLevels;
        }
        DynamicObject executeScheme = BusinessDataServiceHelper.loadSingle(activity.getLong("executescheme.id"), "epa_executescheme");
        long assessFormId = getId(activity, executeScheme, "assessform");
        long perfWorkflowId = getId(activity, executeScheme, "perfworkflow");
        DynamicObject assessForm = BusinessDataServiceHelper.loadSingle(assessFormId, "epa_assessform");
        DynamicObject perfWorkflow = BusinessDataServiceHelper.loadSingle(perfWorkflowId, "epa_perfworkflow");
        // For the evaluation node the workflow is ignored. Example: with workflow level 7 and form
        // level 9, EVAL_PROCESS gets 9 and other nodes get 7; if the workflow has no level, every
        // node gets 9.
        long perfLevelId = perfWorkflow == null || NodeTabMapEnum.EVAL_PROCESS.getNodeId() == assessNodeId ? 0L
                : perfWorkflow.getLong("sumperflevel.id");
        if (perfLevelId == 0L && assessForm != null) {
            perfLevelId = assessForm.getLong("sumperflevel.id");
        }
        DynamicObject perfLevel = perfLevelId == 0L ? null : BusinessDataServiceHelper.loadSingle(perfLevelId, ENTITY_PERF_LEVEL);
        if (perfLevel != null) {
            perfLevels.add(perfLevel);
        }
        return perfLevels;
    }

    /**
     * 按考核表（评分体系与汇总等级）把分数换算为等级顺序号，无法换算时为 null
     */
    public static String calculateLevel(Long assessFormId, BigDecimal score) {
        return new AssessFormDomainService().calculateLevel(assessFormId, score);
    }

    /**
     * 按评分体系下绩效等级的分值区间把分数换算为等级顺序号，无法换算时为 null
     */
    public static String calculateLevel(Long scoreSystemId, Long perfLevelId, BigDecimal score) {
        if (scoreSystemId == null || perfLevelId == null || score == null) {
            return null;
        }
        DynamicObject perfLevel = BusinessDataServiceHelper.loadSingle(perfLevelId, ENTITY_PERF_LEVEL);
        if (perfLevel == null) {
            return null;
        }
        for (DynamicObject scoreMap : perfLevel.getDynamicObjectCollection("scoremapentryentity")) {
            // Only mapping rows for the requested scoring system are read, skipping those whose
            // levelscoremap is "20". The first range in row order that contains the score decides
            // the result.
            if (scoreMap.getLong("scoresystem.id") != scoreSystemId || "20".equals(scoreMap.getString("levelscoremap"))) {
                continue;
            }
            for (DynamicObject range : scoreMap.getDynamicObjectCollection("scoresubentryentity")) {
                if (isInRange(score, range.getBigDecimal("minscore"), range.getString("scoreminoperation"), true)
                        && isInRange(score, range.getBigDecimal("maxscore"), range.getString("scoremaxoperation"), false)) {
                    return String.valueOf(range.getInt("seq"));
                }
            }
        }
        return null;
    }

    /**
     * Operation "10" compares strictly and any other value compares inclusively. Example: min 60
     * with "10" and max 80 with "20" accept 80 but reject 60.
     */
    private static boolean isInRange(BigDecimal score, BigDecimal limit, String operation, boolean isMin) {
        if (limit == null || limit.signum() == 0) {
            return true;
        }
        // The score is compared to the limit for the lower bound, and the limit to the score for
        // the upper bound, so a positive result always means inside.
        int compare = isMin ? score.compareTo(limit) : limit.compareTo(score);
        return "10".equals(operation) ? compare > 0 : compare >= 0;
    }

    /**
     * The activity's own reference wins when it is non-zero; otherwise the execution scheme's
     * reference is used, or 0 when there is no scheme.
     */
    private static long getId(DynamicObject activity, DynamicObject executeScheme, String field) {
        long id = activity.getLong(field + ".id");
        return id != 0L || executeScheme == null ? id : executeScheme.getLong(field + ".id");
    }
}
