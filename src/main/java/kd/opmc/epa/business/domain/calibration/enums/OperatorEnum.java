/*
 * Parses stored comparison symbols into operators and applies them to an actual and a planned
 * count, so rule rows can compare headcounts without string checks at each use.
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * 正态分布规则分录的运算符 opeone/opetwo，按符号存储
 */
public enum OperatorEnum {

    /** 小于 */
    LT("<"),
    /** 小于等于 */
    LTEQ("<="),
    /** 等于 */
    EQ("="),
    /** 大于等于 */
    GTEQ(">="),
    /** 大于 */
    GT(">"),
    /** 未知运算符 */
    OTHER("");

    private final String value;

    OperatorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * 按符号取运算符，未知符号为 OTHER
     */
    public static OperatorEnum getOperatorEnum(String value) {
        // Matching is by exact string equality, so a symbol with spaces, an unknown symbol or null
        // all yield OTHER.
        for (OperatorEnum operatorEnum : values()) {
            if (operatorEnum != OTHER && operatorEnum.value.equals(value)) {
                return operatorEnum;
            }
        }
        return OTHER;
    }

    /**
     * 实际值与计划值按本运算符比较是否成立
     */
    public boolean test(int realValue, int planValue) {
        // For example, LTEQ with real 3 and plan 3 holds but LT does not; OTHER holds for every
        // pair, so an unknown operator never fails a rule.
        switch (this) {
            case LT:
                return realValue < planValue;
            case LTEQ:
                return realValue <= planValue;
            case EQ:
                return realValue == planValue;
            case GTEQ:
                return realValue >= planValue;
            case GT:
                return realValue > planValue;
            default:
                return true;
        }
    }
}
