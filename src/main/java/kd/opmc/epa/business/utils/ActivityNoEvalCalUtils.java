/*
 * Null-aware BigDecimal helpers for scores, where null means no score rather than zero.
 */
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
        // When only the minuend is missing, the result is the negated subtrahend; for example,
        // subtract(null, 5) gives -5. add, by contrast, returns the other value unchanged.
        return minuend == null ? subtrahend.negate() : minuend.subtract(subtrahend);
    }

    /**
     * 数值是否相等（不计小数位数），两个都为空时相等
     */
    public static boolean equals(BigDecimal left, BigDecimal right) {
        if (left == null || right == null) {
            return left == right;
        }
        // compareTo ignores scale, so 1.0 and 1.00 count as equal here even though
        // BigDecimal.equals would not.
        return left.compareTo(right) == 0;
    }

    /**
     * 分数的显示文本，空值为空串
     */
    public static String toString(BigDecimal value) {
        return value == null ? "" : value.toPlainString();
    }
}
