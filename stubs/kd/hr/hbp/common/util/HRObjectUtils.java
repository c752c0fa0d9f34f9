// Stand-in for the HR layer's object helpers: null/empty checks over values, texts, collections, maps and arrays.
package kd.hr.hbp.common.util;

import java.util.Objects;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {

    /** Null, an empty text, collection, map or array is empty; any other value is not. */
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
