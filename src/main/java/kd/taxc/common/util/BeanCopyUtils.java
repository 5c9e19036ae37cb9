package kd.taxc.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class BeanCopyUtils {

    /**
     * Copies every property of src but its id onto dest.
     */
    public static void copyDynamicObjectWithoutEntityid(DynamicObject src, DynamicObject dest) {
        for (String property : src.getDataEntityType().getProperties()) {
            if (!"id".equals(property)) {
                dest.set(property, src.get(property));
            }
        }
    }
}
