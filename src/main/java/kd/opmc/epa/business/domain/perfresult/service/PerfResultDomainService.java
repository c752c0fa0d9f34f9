/*
 * Answers, for a list of performance result ids, whether detail rows exist in one of two detail
 * entities that reference the result through boid. Both public methods share one helper that runs
 * a single in-query on the chosen entity and turns the found boids into a yes/no map.
 */
package kd.opmc.epa.business.domain.perfresult.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 绩效结果领域服务：绩效结果是否有汇总等级结果（epa_levelresult）、维度等级结果（epa_overallresult）明细，明细以 boid 指向绩效结果
 */
public class PerfResultDomainService {

    /** 汇总等级结果 */
    private static final String ENTITY_LEVEL_RESULT = "epa_levelresult";

    /** 维度等级结果 */
    private static final String ENTITY_OVERALL_RESULT = "epa_overallresult";

    /**
     * 各绩效结果是否有汇总等级结果
     */
    public Map<Long, Boolean> hasRuleLevels(List<Long> perfResultIds) {
        return hasDetail(ENTITY_LEVEL_RESULT, perfResultIds);
    }

    /**
     * 各绩效结果是否有维度等级结果
     */
    public Map<Long, Boolean> hasOverAllResults(List<Long> perfResultIds) {
        return hasDetail(ENTITY_OVERALL_RESULT, perfResultIds);
    }

    private static Map<Long, Boolean> hasDetail(String entityNumber, List<Long> perfResultIds) {
        // Only the boid column is read; the set holds each result id that has at least one detail
        // row.
        Set<Long> withDetail = QueryServiceHelper.query(entityNumber, "boid",
                new QFilter[]{new QFilter("boid", "in", perfResultIds)}).stream()
                .map(row -> row.getLong("boid")).collect(Collectors.toSet());
        // Every input id gets a key, and duplicates are collapsed first so toMap does not throw,
        // e.g. [7, 7, 9] with details only for 9 gives {7=false, 9=true}.
        return perfResultIds.stream().distinct().collect(Collectors.toMap(id -> id, withDetail::contains));
    }
}
