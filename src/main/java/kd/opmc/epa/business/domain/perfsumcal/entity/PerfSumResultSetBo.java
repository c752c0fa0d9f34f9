/*
 * Plain holder for the summary data-handling settings of an activity, returned by
 * PerfSumResultDomainService and read by the summary calculation and the calibration code. Numeric
 * settings are kept as text, so readers parse them: the calculation parses numAccuracy as an int
 * and maps scaleType to a rounding mode.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 考核活动结果汇总的数据处理设置：小数位数、舍入方式、分数上下限、汇总绩效等级（序号 -> 等级名称）与评分体系
 */
public class PerfSumResultSetBo {

    /**
     * Decimal places as text; PerfSumCalDomainService parses it with Integer.parseInt, so it must
     * hold a numeric string before a calculation runs.
     */
    private String numAccuracy;

    /**
     * Key passed to ScalaTypeEnum.get to pick the rounding mode of the final score.
     */
    private String scaleType;

    private String maxScore;

    private String minScore;

    /** 汇总绩效等级 id，未设置为 null */
    private Long perfLevelId;

    /** 评分体系 id，未设置为 null */
    private Long scoreSystemId;

    /**
     * Starts as an empty insertion-ordered map; the setter replaces it outright.
     */
    private Map<String, String> levelNameMap = new LinkedHashMap<>(16);

    public String getNumAccuracy() {
        return this.numAccuracy;
    }

    public void setNumAccuracy(String numAccuracy) {
        this.numAccuracy = numAccuracy;
    }

    public String getScaleType() {
        return this.scaleType;
    }

    public void setScaleType(String scaleType) {
        this.scaleType = scaleType;
    }

    public String getMaxScore() {
        return this.maxScore;
    }

    public void setMaxScore(String maxScore) {
        this.maxScore = maxScore;
    }

    public String getMinScore() {
        return this.minScore;
    }

    public void setMinScore(String minScore) {
        this.minScore = minScore;
    }

    public Long getPerfLevelId() {
        return this.perfLevelId;
    }

    public void setPerfLevelId(Long perfLevelId) {
        this.perfLevelId = perfLevelId;
    }

    public Long getScoreSystemId() {
        return this.scoreSystemId;
    }

    public void setScoreSystemId(Long scoreSystemId) {
        this.scoreSystemId = scoreSystemId;
    }

    public Map<String, String> getLevelNameMap() {
        return this.levelNameMap;
    }

    public void setLevelNameMap(Map<String, String> levelNameMap) {
        this.levelNameMap = levelNameMap;
    }
}
