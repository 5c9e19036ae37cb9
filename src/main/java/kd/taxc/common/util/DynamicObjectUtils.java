/*
 * Decides whether two dynamic objects differ in any property outside an ignore list. Property
 * names come from both objects' entity types, and entry collections are compared row by row. Plain
 * values are compared as strings after references become their ids and dates become epoch
 * milliseconds.
 */
package kd.taxc.common.util;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {

    /**
     * True when a property other than the ignored ones differs; entry rows are compared row by row
     * with the same ignore list, and a reference by its id.
     */
    public static boolean isValueChange(DynamicObject oldObj, DynamicObject newObj, List<String> ignoreFields) {
        // LinkedHashSet keeps the first object's property order and drops names both types share.
        Set<String> properties = new LinkedHashSet<>(oldObj.getDataEntityType().getProperties());
        properties.addAll(newObj.getDataEntityType().getProperties());
        for (String property : properties) {
            // The ignore list is passed down into entry rows, so an ignored name is skipped at
            // every nesting level.
            if (!ignoreFields.contains(property) && isValueChange(oldObj.get(property), newObj.get(property), ignoreFields)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isValueChange(Object oldValue, Object newValue, List<String> ignoreFields) {
        if (oldValue instanceof DynamicObjectCollection || newValue instanceof DynamicObjectCollection) {
            // A side that is not a collection counts as an empty one, so null against no rows is
            // no change, while null against two rows is.
            DynamicObjectCollection oldRows = oldValue instanceof DynamicObjectCollection ? (DynamicObjectCollection) oldValue : new DynamicObjectCollection();
            DynamicObjectCollection newRows = newValue instanceof DynamicObjectCollection ? (DynamicObjectCollection) newValue : new DynamicObjectCollection();
            if (oldRows.size() != newRows.size()) {
                return true;
            }
            // Rows are paired by position, so the same rows in a different order count as a
            // change.
            for (int i = 0; i < oldRows.size(); i++) {
                // The row type is DynamicObject, so this calls the public overload, which compares
                // the row field by field.
                if (isValueChange(oldRows.get(i), newRows.get(i), ignoreFields)) {
                    return true;
                }
            }
            return false;
        }
        // Integer 1 and String "1" both become "1" and compare equal, while BigDecimal 5 and 5.00
        // become "5" and "5.00" and differ.
        return !Objects.equals(normalize(oldValue), normalize(newValue));
    }

    private static String normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        if (value instanceof Date) {
            value = ((Date) value).getTime();
        }
        return value == null ? null : value.toString();
    }
}
