/*
 * Copies recursively: each Date gets a new Date, while strings, numbers and other plain values are
 * shared between source and copy.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the platform: deep copy of business objects. Entry rows are copied with the object;
 * with clearPrimaryKeyValue the copy and its rows lose their ids, references keep theirs.
 */
public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object value) {
        return copy(value, clearPrimaryKeyValue);
    }

    private static Object copy(Object value, boolean clearId) {
        if (value instanceof DynamicObject) {
            DynamicObject source = (DynamicObject) value;
            DynamicObject target = new DynamicObject(source.getDataEntityType());
            for (Map.Entry<String, Object> entry : source.values().entrySet()) {
                if (!(clearId && "id".equals(entry.getKey()))) {
                    Object v = entry.getValue();
                    target.set(entry.getKey(), copy(v, clearId && v instanceof DynamicObjectCollection));
                }
            }
            return target;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection target = new DynamicObjectCollection(source.getRowType());
            for (DynamicObject row : source) {
                target.add((DynamicObject) copy(row, clearId));
            }
            return target;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

}
