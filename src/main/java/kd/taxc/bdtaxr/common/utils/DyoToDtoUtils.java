/*
 * Turns dynamic objects into their ids.
 */
package kd.taxc.bdtaxr.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;

public class DyoToDtoUtils {

    /**
     * The ids of the objects; null gives an empty list.
     */
    public static List<Long> dyoToLong(DynamicObject[] objects) {
        if (objects == null) {
            return new ArrayList<>();
        }
        // Keeps input order and duplicates, and a null element throws NullPointerException.
        return Stream.of(objects).map(object -> object.getLong("id")).collect(Collectors.toList());
    }
}
