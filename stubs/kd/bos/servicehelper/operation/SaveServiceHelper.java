package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

/**
 * Stand-in for the platform: stores copies of the objects in the in-memory store, keyed by id; an
 * object without id gets one first. Null elements are skipped.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                DataStore.put(objects[i]);
                ids[i] = objects[i].get("id");
            }
        }
        return ids;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
