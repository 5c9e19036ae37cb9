package kd.bos.util;

/**
 * Stand-in for the platform: text checks.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
