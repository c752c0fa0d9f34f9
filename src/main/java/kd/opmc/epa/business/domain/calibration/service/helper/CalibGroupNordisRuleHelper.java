/*
 * Builds and checks the rows of a calibration group's normal-distribution rule.
 * getLevelSeqCountMapByPerfLevel counts the group's non-exited objects per level sequence, taking
 * each object's level from a record of the given task, else from its last processed record, else
 * from its raw level. generateCalibNorDisRuleBosByNorDisRuleObj turns each rule entry into a
 * CalibNorDisRuleBO, summing those counts over the entry's levels and preferring ratios and quotas
 * saved on the group. isFit then compares each row with a plan derived from percentages or quotas.
 * Level ids and sequences are handled as strings, linked through the caller's levelIdSeqMap.
 */
package kd.opmc.epa.business.domain.calibration.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.enums.ExpTypeEnum;
import kd.opmc.epa.business.domain.calibration.enums.OperatorEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.common.enums.calibration.CalibDivideTypeEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/**
 * 校准组正态分布规则（epa_nordisrule）：规则分录（entryentity）按档级组合 mulscorelevels 给出校验方式 exptype、
 * 运算符 opeone/opetwo 与比例 numone/numtwo；校准组在 nordisruleentry 中保存自己的比例与名额
 */
public final class CalibGroupNordisRuleHelper {

    /** 正态分布规则 */
    public static final String ENTITY_NORDISRULE = "epa_nordisrule";

    private CalibGroupNordisRuleHelper() {
    }

    /**
     * 规则的比例分录，按分录顺序以分录 id 为键；规则对象只带 id 时从库中读取
     */
    public static Map<Long, DynamicObject> getRatioRuleEntryIdObjMapByNordisrule(DynamicObject nordisRule) {
        // Insertion order follows the rule's entry order, so generated rows come out in that
        // order.
        Map<Long, DynamicObject> entryMap = new LinkedHashMap<>(16);
        // A null rule, or a rule that cannot be loaded, gives an empty map.
        DynamicObject rule = loadRule(nordisRule);
        if (rule != null) {
            rule.getDynamicObjectCollection("entryentity").forEach(entry -> entryMap.put(entry.getLong("id"), entry));
        }
        return entryMap;
    }

    /**
     * 校准组各档级序号的实际人数（未退出的校准对象）：有任务时取该任务的校准记录的等级，否则取最近一次已处理的
     * 校准记录的等级，都没有时取原始等级 oclop
     */
    public static Map<String, Long> getLevelSeqCountMapByPerfLevel(Map<String, String> levelIdSeqMap, long calibGroupId,
                                                                   Long taskId) {
        Map<String, Long> countMap = new LinkedHashMap<>(16);
        // Every known sequence starts at 0, so levels with no objects still appear; sequences
        // found on records but absent from levelIdSeqMap are appended after them.
        levelIdSeqMap.values().forEach(seq -> countMap.put(seq, 0L));
        CalibGroupObjDomainService groupObjDomainService = new CalibGroupObjDomainService();
        List<DynamicObject> groupObjs = groupObjDomainService.queryGroupObjsWithoutQuit(calibGroupId);
        List<Long> evalObjIds = groupObjs.stream().map(obj -> obj.getLong("actevalobj.id")).collect(Collectors.toList());
        Map<Long, DynamicObject> lastRecords = groupObjDomainService.queryLastProcessedCalibRecords(evalObjIds,
                "actevalobj", "actevalobj.id");
        Map<Long, DynamicObject> taskRecords = new HashMap<>(16);
        // Records of the given task take priority over the last processed ones; if the task holds
        // several records for one object, the one with the highest id is kept because the query
        // orders by id.
        if (taskId != null) {
            for (DynamicObject record : groupObjDomainService.queryCalibRecordsByTaskId(taskId)) {
                taskRecords.put(record.getLong("actevalobj.id"), record);
            }
        }
        for (DynamicObject groupObj : groupObjs) {
            long evalObjId = groupObj.getLong("actevalobj.id");
            // Priority: the task's record, otherwise the last processed record, otherwise no
            // record.
            DynamicObject record = taskRecords.containsKey(evalObjId) ? taskRecords.get(evalObjId) : lastRecords.get(evalObjId);
            // A record's clop, or the raw oclop when there is no record, is used as the sequence
            // key; for example clop "2" adds one to key "2". If a record exists but its clop is
            // empty, oclop is not used as a fallback.
            String seq = record != null ? record.getString("clop") : groupObj.getString("oclop");
            // Null or empty sequences are skipped, so such an object is counted under no level.
            if (seq != null && !seq.isEmpty()) {
                countMap.merge(seq, 1L, Long::sum);
            }
        }
        return countMap;
    }

    /**
     * 按规则分录生成校准参数对象：比例与名额优先取校准组保存的值，实际人数为组合中各档级人数之和
     */
    public static List<CalibNorDisRuleBO> generateCalibNorDisRuleBosByNorDisRuleObj(DynamicObject calibGroup,
            DynamicObject nordisRule, Map<String, String> levelIdSeqMap, Map<String, Long> levelSeqCountMap) {
        Map<Long, DynamicObject> savedEntryMap = new HashMap<>(16);
        // The group's saved entries are keyed by the rule entry id they refer to, so each rule row
        // can find the group's own ratios and quotas.
        calibGroup.getDynamicObjectCollection("nordisruleentry")
                .forEach(entry -> savedEntryMap.put(entry.getLong("nordisruleentryid"), entry));
        // A group without a performance level gets an empty name map, and every row's name is then
        // an empty string.
        Map<String, String> levelIdNameMap = getLevelIdNameMap(calibGroup.getLong("perflevel.id"));
        List<CalibNorDisRuleBO> result = new ArrayList<>(10);
        for (DynamicObject ruleEntry : getRatioRuleEntryIdObjMapByNordisrule(nordisRule).values()) {
            CalibNorDisRuleBO bo = new CalibNorDisRuleBO();
            bo.setEntryId(ruleEntry.getLong("id"));
            List<String> levelIds = new ArrayList<>(4);
            for (DynamicObject level : ruleEntry.getDynamicObjectCollection("mulscorelevels")) {
                // Ids are turned into strings to match the keys of levelIdSeqMap and
                // levelIdNameMap.
                levelIds.add(String.valueOf(level.getLong("fbasedataid.id")));
            }
            bo.setMulScoreLevels(levelIds);
            bo.setMulScoreLevelsName(levelIds.stream().map(levelIdNameMap::get).filter(Objects::nonNull)
                    .collect(Collectors.joining("、")));
            // Ids missing from levelIdSeqMap are dropped; a non-numeric sequence makes
            // Integer.valueOf throw NumberFormatException.
            List<Integer> seqList = levelIds.stream().map(levelIdSeqMap::get).filter(Objects::nonNull)
                    .map(Integer::valueOf).collect(Collectors.toList());
            bo.setPerfLevelSeqList(seqList);
            // For example, sequences [1, 2] with counts {"1": 3, "2": 5} give 8; a sequence
            // missing from the count map adds 0.
            long real = seqList.stream().mapToLong(seq -> levelSeqCountMap.getOrDefault(String.valueOf(seq), 0L)).sum();
            bo.setRealEmployeeCount((int) real);
            bo.setExpType(ruleEntry.getString("exptype"));
            bo.setOpeOne(ruleEntry.getString("opeone"));
            bo.setOpeTwo(ruleEntry.getString("opetwo"));
            DynamicObject saved = savedEntryMap.get(ruleEntry.getLong("id"));
            // Ratios come from the group's saved entry when there is one, otherwise from the rule
            // entry; quotas come only from the saved entry and otherwise stay null.
            DynamicObject numSource = saved != null ? saved : ruleEntry;
            bo.setNumOne(numSource.getInt("numone"));
            bo.setNumTwo(numSource.getInt("numtwo"));
            if (saved != null) {
                bo.setEmployeeCountOne(toInteger(saved.get("employeecountone")));
                bo.setEmployeeCountTwo(toInteger(saved.get("employeecounttwo")));
            }
            result.add(bo);
        }
        return result;
    }

    /**
     * 按规则所用绩效等级的分值映射把校准分换算为等级序号，无法换算时为空串
     */
    public static String calculateLevelSeqByScore(BigDecimal score, long norDisRuleId) {
        // The rule is loaded before the score is checked; a missing rule or a null score both
        // return "".
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(norDisRuleId, ENTITY_NORDISRULE);
        if (rule == null || score == null) {
            return "";
        }
        // The level is looked up using the rule's individual performance level and score system.
        DynamicObject levelEntry = new PerfSumResultDomainService().calcLevelEntryByScore(
                rule.getLong("indperflevel.id"), rule.getLong("scoresystem.id"), score);
        return levelEntry == null ? "" : levelEntry.getString("seq");
    }

    /**
     * 一行规则的实际人数是否符合计划：百分比方式按总人数换算计划人数（按舍入方式取整），名额方式直接取名额
     */
    public static boolean isFit(CalibNorDisRuleBO bo, int totalCount, String divideType, int roundingMode) {
        int real = bo.getRealEmployeeCount();
        boolean percent = CalibDivideTypeEnum.PERCENT.getValue().equals(divideType);
        // In percent mode, for example, a total of 35 with numtwo 20 gives 7; in quota mode a null
        // quota becomes 0.
        int maxPlan = percent ? toPlan(totalCount, bo.getNumTwo(), roundingMode) : nullToZero(bo.getEmployeeCountTwo());
        OperatorEnum opeTwo = OperatorEnum.getOperatorEnum(bo.getOpeTwo());
        // "Less than 0" can never hold, so LT with a plan of 0 is read as "at most 0" and a real
        // count of 0 fits.
        boolean upperFit = opeTwo == OperatorEnum.LT && maxPlan == 0 ? real <= 0 : opeTwo.test(real, maxPlan);
        switch (ExpTypeEnum.getExtTypeEnum(bo.getExpType())) {
            case DEFAULT_OPT:
                return upperFit;
            case RANGE_OPT:
                int minPlan = percent ? toPlan(totalCount, bo.getNumOne(), roundingMode) : nullToZero(bo.getEmployeeCountOne());
                // "<" makes the lower bound strict: with minPlan 3 it needs at least 4, otherwise
                // at least 3.
                boolean lowerFit = OperatorEnum.LT.getValue().equals(bo.getOpeOne()) ? real > minPlan : real >= minPlan;
                // When the upper bound is LT with plan 0, the lower bound is ignored and only the
                // "at most 0" check decides.
                return maxPlan == 0 && opeTwo == OperatorEnum.LT ? upperFit : lowerFit && upperFit;
            // NO_LIMIT_OPT and OTHER always fit.
            default:
                return true;
        }
    }

    private static int toPlan(int totalCount, int percent, int roundingMode) {
        // Dividing by 100 always terminates, so no ArithmeticException arises; the exact quotient
        // is then rounded with the legacy BigDecimal rounding constant. For example 35 × 15 / 100
        // = 5.25 gives 5 with HALF_UP and 6 with CEILING; an invalid mode throws
        // IllegalArgumentException.
        return new BigDecimal(totalCount).multiply(new BigDecimal(percent)).divide(new BigDecimal(100))
                .setScale(0, roundingMode).intValue();
    }

    private static int nullToZero(Integer value) {
        return value == null ? 0 : value;
    }

    private static Integer toInteger(Object value) {
        // Null or an empty string gives null; other values go through their string form, so "3.7"
        // becomes 3 and a non-numeric string throws NumberFormatException.
        return value == null || "".equals(value.toString()) ? null : new BigDecimal(value.toString()).intValue();
    }

    /**
     * 绩效等级各档级（等级分录）id -> 等级名称
     */
    private static Map<String, String> getLevelIdNameMap(long perfLevelId) {
        Map<String, String> levelIdNameMap = new HashMap<>(16);
        // An id of 0 means no performance level, and loading is skipped.
        DynamicObject perfLevel = perfLevelId == 0L ? null : new PerfLevelEntityService().loadSingle(perfLevelId);
        if (perfLevel != null) {
            DynamicObjectCollection levels = perfLevel.getDynamicObjectCollection("entryentity");
            // Keys are level entry ids as strings, matching the ids collected from mulscorelevels.
            levels.forEach(level -> levelIdNameMap.put(String.valueOf(level.getLong("id")), level.getString("levelname")));
        }
        return levelIdNameMap;
    }

    private static DynamicObject loadRule(DynamicObject nordisRule) {
        if (nordisRule == null) {
            return null;
        }
        // The passed object is used as is when it already carries entries; otherwise the rule is
        // reloaded by id, and a rule whose entries are really empty is reloaded and still yields
        // none.
        Object entries = nordisRule.get("entryentity");
        if (entries instanceof DynamicObjectCollection && !((DynamicObjectCollection) entries).isEmpty()) {
            return nordisRule;
        }
        return BusinessDataServiceHelper.loadSingle(nordisRule.getLong("id"), ENTITY_NORDISRULE);
    }
}
