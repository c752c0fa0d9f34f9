/*
 * Two maps keyed by indicator id: one points to the latest evaluation record that carries a score,
 * the other to the latest that carries a completion note. The maps are final and the getters
 * return them live, so callers fill them through the getters.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 指标的上一评估记录：按指标 id 分别给出最近的打分记录与最近的完成情况记录
 */
public class IndicatorEvalRecordBo {

    /** 指标 id - 最近有评分的评估记录 */
    private final Map<Long, DynamicObject> scoreEvalRecordMap = new HashMap<>(16);

    /** 指标 id - 最近有完成情况说明的评估记录 */
    private final Map<Long, DynamicObject> finishEvalRecordMap = new HashMap<>(16);

    public Map<Long, DynamicObject> getScoreEvalRecordMap() {
        return this.scoreEvalRecordMap;
    }

    public Map<Long, DynamicObject> getFinishEvalRecordMap() {
        return this.finishEvalRecordMap;
    }
}
