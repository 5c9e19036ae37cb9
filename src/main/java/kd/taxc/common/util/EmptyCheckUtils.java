package kd.taxc.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class EmptyCheckUtils {

    /**
     * Null, blank text, or an empty collection, map or array.
     */
    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
