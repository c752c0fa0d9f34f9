/*
 * Holds one performance-cycle period: its year, period code and a date-range format pattern, plus
 * an optional parent id and a list of child periods for nesting periods into a tree.
 */
package kd.opmc.epa.formplugin.web.activity.bo;

import java.util.Arrays;
import java.util.List;

/**
 * 绩效周期时间跨度
 */

public class CyclePeriodDateRange {
    /**
     * 所属年度
     */
    private int year;
    /**
     * 绩效周期：年度、半年度、季度、月度
     */
    private String period;
    /**
     * 绩效周期时间跨度
     */
    private String dateRange;
    /**
     * 所属父级绩效周期
     */
    private String parentId;
    /**
     * 包含子周期
     */
    private List<CyclePeriodDateRange> childCyclePeriodDateRange;


    /**
     * Period codes for the year, its two halves, four quarters and twelve months.
     */
    private static final String YEAR_NUMBER = "Y";
    private static final List<String> HALF_YEAR_NUMBER = Arrays.asList("H1", "H2");
    private static final List<String> QUARTER_YEAR_NUMBER = Arrays.asList("Q1", "Q2", "Q3", "Q4");
    private static final List<String> MONTH_YEAR_NUMBER = Arrays.asList("M1", "M2", "M3", "M4", "M5", "M6", "M7", "M8", "M9", "M10", "M11", "M12");

    public CyclePeriodDateRange(String period, int year, String dateRange) {
        this.period = period;
        this.year = year;
        this.dateRange = dateRange;
    }

    public CyclePeriodDateRange(String period, int year) {
        this.period = period;
        this.year = year;
    }

    public void setDateRange(String dateRange) {
        this.dateRange = dateRange;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setChildCyclePeriodDateRange(List<CyclePeriodDateRange> childCyclePeriodDateRange) {
        this.childCyclePeriodDateRange = childCyclePeriodDateRange;
    }

    public List<CyclePeriodDateRange> getChildCyclePeriodDateRange() {
        return childCyclePeriodDateRange;
    }

    public String getFormatPeriod() {
        // The year's digits are joined directly to the period code; a period of Q2 gives the year
        // followed by Q2.
        return year + period;
    }

    public String getPeriod() {
        return period;
    }

    public String getDateRange() {
        // dateRange is a format pattern, and both of its placeholders are filled with the same
        // year; it must be set by the three-argument constructor or the setter before this call.
        return String.format(dateRange, year, year);
    }
}
