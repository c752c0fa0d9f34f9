/*
 * Defines the assessment cycle types and the time-label prefix each one stores for activities.
 * Only a yearly type exists.
 */
package kd.opmc.epa.business.domain.hbss.enums;

/**
 * 考核周期类型，ref 为周期的时间标签前缀（活动 mpsopcategory 中存的值）
 */
public enum CycleTypeEnum {

    /** 年度 */
    YEAR("Y");

    private final String ref;

    CycleTypeEnum(String ref) {
        this.ref = ref;
    }

    public String getRef() {
        return this.ref;
    }
}
