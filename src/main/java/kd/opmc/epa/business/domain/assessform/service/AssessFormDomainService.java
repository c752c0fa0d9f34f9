/*
 * Converts a score into a performance-level entry using an assessment form. The form names a
 * summary performance level and a score system. getScoreMap finds the level's score-map row for
 * that system, and getLevelEntry walks its score ranges with isInRange. The three public
 * calculators return the matched entry's sequence, name or key. A null id or score, an unset link,
 * or a map row set to the default rule yields null.
 */
package kd.opmc.epa.business.domain.assessform.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;

/**
 * 考核表领域服务：考核表查询，以及按考核表的评分体系与绩效等级把分数换算为等级
 */
public class AssessFormDomainService {

    /** 绩效等级 */
    private static final String ENTITY_PERF_LEVEL = "hbss_perflevel";

    /** 分值对应绩效等级规则：按默认（不支持分值映射） */
    private static final String LEVEL_SCORE_MAP_DEFAULT = "20";

    /** 比较符：小于（大于） */
    private static final String OPERATION_LT = "10";

    /** 比较符：小于等于（大于等于） */
    private static final String OPERATION_LE = "20";

    private final AssessFormEntityService assessFormEntityService = new AssessFormEntityService();

    public DynamicObject queryAssessForm(long assessFormId) {
        return this.assessFormEntityService.queryAssessFormByPk(assessFormId);
    }

    /**
     * 考核表的评分表：考核表及其区域配置分录（areaconfentry）
     */
    public DynamicObject queryScoreSystemByAssessForm(long assessFormId) {
        DynamicObject assessForm = this.queryAssessForm(assessFormId);
        if (assessForm == null) {
            // A missing form yields a new empty form object, so this method does not return null.
            return BusinessDataServiceHelper.newDynamicObject(AssessFormEntityService.ENTITY_ASSESS_FORM);
        }
        return assessForm;
    }

    /**
     * 考核表的评分体系是否可按分值映射绩效等级
     */
    public boolean isScoreMappingLeval(Long assessFormId) {
        DynamicObject assessForm = assessFormId == null ? null : this.queryAssessForm(assessFormId);
        // True only when a matching score-map row exists and its rule is not the default.
        return this.getScoreMap(assessForm) != null;
    }

    /**
     * 按考核表把分数换算为绩效等级序号，无法换算时返回 null
     */
    public String calculateLevel(Long assessFormId, BigDecimal score) {
        DynamicObject levelEntry = this.getLevelEntry(assessFormId, score);
        // The level's seq is returned as text, for example "2".
        return levelEntry == null ? null : String.valueOf(levelEntry.getInt("seq"));
    }

    /**
     * 按考核表把分数换算为绩效等级名称，无法换算时返回 null
     */
    public String calculateLevelName(Long assessFormId, BigDecimal score) {
        DynamicObject levelEntry = this.getLevelEntry(assessFormId, score);
        return levelEntry == null ? null : levelEntry.getString("levelname");
    }

    /**
     * 按考核表把分数换算为绩效等级分录主键，无法换算时返回 null
     */
    public String requireLevelPk(Long assessFormId, BigDecimal score) {
        DynamicObject levelEntry = this.getLevelEntry(assessFormId, score);
        return levelEntry == null ? null : String.valueOf(levelEntry.getPkValue());
    }

    private DynamicObject getLevelEntry(Long assessFormId, BigDecimal score) {
        if (assessFormId == null || score == null) {
            return null;
        }
        DynamicObject assessForm = this.queryAssessForm(assessFormId);
        DynamicObject scoreMap = this.getScoreMap(assessForm);
        if (scoreMap == null) {
            return null;
        }
        // The level is loaded again because getScoreMap returns only the map row. Execution
        // reaches this line only if that earlier load succeeded.
        DynamicObject perfLevel = BusinessDataServiceHelper.loadSingle(assessForm.getLong("sumperflevel.id"),
                ENTITY_PERF_LEVEL);
        DynamicObjectCollection levelEntries = perfLevel.getDynamicObjectCollection("entryentity");
        // 首个满足上下限的分值区间决定等级
        for (DynamicObject scoreRange : scoreMap.getDynamicObjectCollection("scoresubentryentity")) {
            if (this.isInRange(score, scoreRange)) {
                // The range's seq is matched against the level rows' seq. Example: a score of 85,
                // with range seq 1 (min 90 inclusive) and range seq 2 (max 90 exclusive, min 80
                // inclusive), fails the first range and returns the level row with seq 2.
                int seq = scoreRange.getInt("seq");
                for (DynamicObject levelEntry : levelEntries) {
                    if (levelEntry.getInt("seq") == seq) {
                        return levelEntry;
                    }
                }
                // If no seq matches, the seq is used as a 1-based position. Example: seq 3 with
                // four level rows gives the third row, and seq 0 or a seq beyond the list gives
                // null.
                return seq > 0 && seq <= levelEntries.size() ? levelEntries.get(seq - 1) : null;
            }
        }
        return null;
    }

    /**
     * 考核表绩效等级中与其评分体系对应、且支持分值映射的分值对应行
     */
    private DynamicObject getScoreMap(DynamicObject assessForm) {
        // Both the summary level and the score system must be set, and a zero id means unset.
        if (assessForm == null || assessForm.getLong("sumperflevel.id") == 0L
                || assessForm.getLong("scoresystem.id") == 0L) {
            return null;
        }
        DynamicObject perfLevel = BusinessDataServiceHelper.loadSingle(assessForm.getLong("sumperflevel.id"),
                ENTITY_PERF_LEVEL);
        if (perfLevel == null) {
            return null;
        }
        long scoreSystemId = assessForm.getLong("scoresystem.id");
        for (DynamicObject scoreMap : perfLevel.getDynamicObjectCollection("scoremapentryentity")) {
            // Only the first row for the form's score system is considered. If its rule is the
            // default, the result is null without looking further.
            if (scoreMap.getLong("scoresystem.id") == scoreSystemId) {
                return LEVEL_SCORE_MAP_DEFAULT.equals(scoreMap.getString("levelscoremap")) ? null : scoreMap;
            }
        }
        return null;
    }

    /**
     * 上下限为空或 0 时该侧不限制；比较符 10 为开区间，20 为闭区间
     */
    private boolean isInRange(BigDecimal score, DynamicObject scoreRange) {
        BigDecimal maxScore = scoreRange.getBigDecimal("maxscore");
        BigDecimal minScore = scoreRange.getBigDecimal("minscore");
        boolean maxCompare = true;
        // As a result, a maximum of 0 sets no upper limit.
        if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
            String operation = scoreRange.getString("scoremaxoperation");
            // Example: a maximum of 90 with code 10 rejects 90 itself, and with code 20 accepts
            // it. Any other code leaves this side unconstrained.
            if (OPERATION_LT.equals(operation)) {
                maxCompare = maxScore.compareTo(score) > 0;
            } else if (OPERATION_LE.equals(operation)) {
                maxCompare = maxScore.compareTo(score) >= 0;
            }
        }
        boolean minCompare = true;
        // As a result, a minimum of 0 sets no lower limit, and negative scores pass.
        if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
            String operation = scoreRange.getString("scoreminoperation");
            // Example: a minimum of 80 with code 10 rejects 80, and with code 20 accepts it.
            if (OPERATION_LT.equals(operation)) {
                minCompare = score.compareTo(minScore) > 0;
            } else if (OPERATION_LE.equals(operation)) {
                minCompare = score.compareTo(minScore) >= 0;
            }
        }
        return maxCompare && minCompare;
    }
}
