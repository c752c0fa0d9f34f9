// Stand-in for the HR layer's string helpers: null-safe checks and comparisons.
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(CharSequence value) {
        return value == null || value.toString().trim().isEmpty();
    }

    /** Equal when both are null or equal; callers also pass untyped map values. */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** True for a non-empty text of digits only. */
    public static boolean isNumeric(CharSequence value) {
        return !isEmpty(value) && value.chars().allMatch(Character::isDigit);
    }

    public static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
