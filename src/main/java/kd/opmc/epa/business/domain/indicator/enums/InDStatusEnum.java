/*
 * Lists the four indicator statuses of the drafting step: pending, returned, drafted and expired,
 * with codes 10 to 40 in that order. Each status carries a filter code, a localizable display name
 * and three tag colours.
 */
package kd.opmc.epa.business.domain.indicator.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 指标制定环节的指标状态，statusCode 为指标状态筛选（indstatus）的取值，颜色用于任务状态标签
 */
public enum InDStatusEnum {

    /** 待制定 */
    TO_INDICATOR("10", "待制定", "InDStatusEnum_0", "#276FF5", "#EAF1FE", "#93B7FA"),
    /** 已退回 */
    BACK_INDICATOR("20", "已退回", "InDStatusEnum_1", "#FF991C", "#FFF5E8", "#FFCC8D"),
    /** 已制定 */
    DONE_INDICATOR("30", "已制定", "InDStatusEnum_2", "#1BA854", "#E8F6EE", "#8DD3A9"),
    /** 已失效 */
    LOSE_INDICATOR("40", "已失效", "InDStatusEnum_3", "#666666", "#F2F2F2", "#CCCCCC");

    private final String statusCode;

    private final String name;

    private final String resKey;

    /**
     * The colour fields are hex strings for the tag's text, background and border.
     */
    private final String color;

    private final String bgColor;

    private final String borderColor;

    InDStatusEnum(String statusCode, String name, String resKey, String color, String bgColor, String borderColor) {
        this.statusCode = statusCode;
        this.name = name;
        this.resKey = resKey;
        this.color = color;
        this.bgColor = bgColor;
        this.borderColor = borderColor;
    }

    public String getStatusCode() {
        return this.statusCode;
    }

    public String getName() {
        // The stored Chinese name is the fallback text, and the resource key selects the
        // translation from the opmc-epa-business resource set for the current language.
        return ResManager.loadKDString(this.name, this.resKey, "opmc-epa-business");
    }

    public String getColor() {
        return this.color;
    }

    public String getBgColor() {
        return this.bgColor;
    }

    public String getBorderColor() {
        return this.borderColor;
    }
}
