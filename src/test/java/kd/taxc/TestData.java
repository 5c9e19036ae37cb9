package kd.taxc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data put in through the platform API, as the host does.
 */
public final class TestData {

    private TestData() {
    }

    /** A new, unsaved object of the entity with the given property/value pairs. */
    public static DynamicObject obj(String entity, Object... pairs) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), pairs);
    }

    /** Saves a new object of the entity with the given pairs and returns it, id set. */
    public static DynamicObject save(String entity, Object... pairs) {
        return save(obj(entity, pairs));
    }

    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /** Adds a row with the given pairs to the parent's entry collection. */
    public static DynamicObject row(DynamicObject parent, String collection, Object... pairs) {
        return fill(parent.getDynamicObjectCollection(collection).addNew(), pairs);
    }

    public static void clear(String... entities) {
        for (String entity : entities) {
            DeleteServiceHelper.delete(entity, null);
        }
    }

    /** "yyyy-MM-dd". */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static DynamicObject fill(DynamicObject object, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }
}
