/*
 * Maps each of four cycle-type ids to the time tag of the last period in that cycle. The lookup is
 * a linear scan over the constants.
 */
package kd.opmc.epa.business.domain.timetag.enums;

/**
 * 各考核周期类型的最后一个期间的时间标签（按周期类型 id：年、半年、季、月）
 */
public enum ActivityTimeStampEnums {

    /** 年度：Y */
    YEAR(1363179570613844992L, "Y"),
    /** 半年度：下半年 */
    HALF_YEAR(1363179723043240960L, "H2"),
    /** 季度：第四季度 */
    QUARTER(1363180109330260992L, "Q4"),
    /** 月度：十二月 */
    MONTH(1363180276724933632L, "M12");

    /**
     * Key that getEndTimeStampByType compares against. It has no getter.
     */
    private final long cycleTypeId;

    private final String tag;

    ActivityTimeStampEnums(long cycleTypeId, String tag) {
        this.cycleTypeId = cycleTypeId;
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }

    /**
     * 取周期类型的最后一个期间，未知的周期类型返回 null
     */
    public static ActivityTimeStampEnums getEndTimeStampByType(long cycleTypeId) {
        // Four constants, so the scan is trivially short. The first constant whose id matches is
        // returned.
        for (ActivityTimeStampEnums timeStampEnum : values()) {
            if (timeStampEnum.cycleTypeId == cycleTypeId) {
                return timeStampEnum;
            }
        }
        // Callers must handle null for any cycle-type id that is not among the four.
        return null;
    }
}
