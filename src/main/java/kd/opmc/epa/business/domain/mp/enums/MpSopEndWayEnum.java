/*
 * Two end ways for an evaluation object's monthly result, each carrying the string code stored in
 * the field: "1" for summary, "2" for not summarized yet.
 */
package kd.opmc.epa.business.domain.mp.enums;

/**
 * 月度绩效计算结果的终结方式（评估对象 mpsopendway）
 */
public enum MpSopEndWayEnum {

    /** 汇总 */
    END_SUMMARY("1"),
    /** 暂不汇总 */
    NOT_SUMMARY("2");

    private final String code;

    MpSopEndWayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
