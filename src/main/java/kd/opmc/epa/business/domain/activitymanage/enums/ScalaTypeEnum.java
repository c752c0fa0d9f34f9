/*
 * Maps an assessment form's decimal-handling code to a BigDecimal rounding-mode constant, with
 * half-up as the default.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import java.math.BigDecimal;

/**
 * 小数位数处理方式（考核表的 scaletype），type 为 BigDecimal 的舍入方式
 */
public enum ScalaTypeEnum {

    /** 四舍五入（插件把 10、20 以外的值都按四舍五入处理） */
    ROUND_HALF_UP("30", BigDecimal.ROUND_HALF_UP),
    /** 进位 */
    ROUND_UP("10", BigDecimal.ROUND_UP),
    /** 舍位 */
    ROUND_DOWN("20", BigDecimal.ROUND_DOWN);

    private final String value;

    private final int type;

    ScalaTypeEnum(String value, int type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return this.value;
    }

    public int getType() {
        return this.type;
    }

    /**
     * 根据处理方式取枚举，未设置或未知时按四舍五入处理
     */
    public static ScalaTypeEnum get(String value) {
        for (ScalaTypeEnum scalaTypeEnum : values()) {
            // Comparing from the constant's side lets a null code pass through without throwing.
            if (scalaTypeEnum.value.equals(value)) {
                return scalaTypeEnum;
            }
        }
        // e.g. get("20") returns ROUND_DOWN at the loop, while get(null) or get("99") reach this
        // line and give ROUND_HALF_UP.
        return ROUND_HALF_UP;
    }
}
