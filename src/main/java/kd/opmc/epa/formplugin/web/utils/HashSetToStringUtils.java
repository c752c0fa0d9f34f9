/*
 * Parses the text that HashSet.toString produces back into a set of strings, returning an empty
 * set for blank input.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <p>描述:HashSet与其toString()文本互转工具类</p>
 */
public class HashSetToStringUtils {

    private HashSetToStringUtils() {
    }

    /**
     * 将HashSet.toString()的文本（如"[a, b]"）还原为集合；空文本返回空集合
     */
    public static Set<String> getHashSet(String setString) {
        Set<String> set = new HashSet<>(16);
        if (HRStringUtils.isBlank(setString)) {
            return set;
        }
        String content = setString.trim();
        // The brackets are removed only when both are present. For example, "[a, b]" becomes "a,
        // b" and then {"a", "b"}, while "a,b" stays one element because the split needs a comma
        // followed by a space.
        if (content.startsWith("[") && content.endsWith("]")) {
            content = content.substring(1, content.length() - 1);
        }
        if (!content.isEmpty()) {
            set.addAll(Arrays.asList(content.split(", ")));
        }
        return set;
    }
}
