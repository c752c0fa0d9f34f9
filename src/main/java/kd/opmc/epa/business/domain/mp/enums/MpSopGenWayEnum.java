/*
 * Three ways a summary score can come about, each carrying the string code stored in the field;
 * PerfSumCalDomainService writes the rule-calculation code "1" after a successful calculation.
 */
package kd.opmc.epa.business.domain.mp.enums;

/**
 * 汇总得分的产生方式（评估对象 mpsopgenway）
 */
public enum MpSopGenWayEnum {

    /** 汇总规则计算 */
    RULE_CALC("1"),
    /** 结果导入 */
    RESULT_IMPORT("2"),
    /** 结果修改 */
    RESULT_MODIFY("3");

    private final String code;

    MpSopGenWayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
