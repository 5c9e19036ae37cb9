/*
 * Null-tolerant string helpers.
 */
package kd.taxc.common.util;

public class StringUtil {

    /**
     * 忽略大小写比较，两个 null 相等
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNotEmpty(String str) {
        // Whitespace-only text such as " " counts as not empty.
        return str != null && !str.isEmpty();
    }
}
