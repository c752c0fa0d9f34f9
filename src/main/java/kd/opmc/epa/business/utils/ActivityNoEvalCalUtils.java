package kd.opmc.epa.business.utils;

import java.math.BigDecimal;

/**
 * 可为空的分数运算：两个都为空时结果为空，只有一个为空时按另一个计算
 */
public final class ActivityNoEvalCalUtils {

    private ActivityNoEvalCalUtils() {
    }

    public static BigDecimal add(BigDecimal augend, BigDecimal addend) {
        if (augend == null) {
            return addend;
        }
        return addend == null ? augend : augend.add(addend);
    }

    public static BigDecimal subtract(BigDecimal minuend, BigDecimal subtrahend) {
        if (subtrahend == null) {
            return minuend;
        }
        return minuend == null ? subtrahend.negate() : minuend.subtract(subtrahend);
    }
}
