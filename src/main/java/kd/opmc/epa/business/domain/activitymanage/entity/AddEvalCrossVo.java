/*
 * Immutable triple of ids naming a running flow role, an evaluation object and a cross-scoring
 * indicator for one added evaluator. Values are fixed at construction, and any of them may be
 * null.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 添加交叉评估人的一行：运行角色、评估对象、交叉评分指标
 */
public class AddEvalCrossVo {

    private final Long flowRuRole;

    private final Long actEvalObj;

    private final Long crossIndicator;

    public AddEvalCrossVo(Long flowRuRole, Long actEvalObj, Long crossIndicator) {
        this.flowRuRole = flowRuRole;
        this.actEvalObj = actEvalObj;
        this.crossIndicator = crossIndicator;
    }

    public Long getFlowRuRole() {
        return this.flowRuRole;
    }

    public Long getActEvalObj() {
        return this.actEvalObj;
    }

    public Long getCrossIndicator() {
        return this.crossIndicator;
    }
}
