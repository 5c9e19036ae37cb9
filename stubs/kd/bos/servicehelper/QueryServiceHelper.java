package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform: flat query rows, one per matching object, keyed by the selected name
 * or its alias ("a.b as x"); a reference gives its id.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        // In this stub, rows come from the objects held in DataStore, matched in memory. On the
        // platform, the query is run against the database.
        for (DynamicObject object : DataStore.find(entityName, filters, null, -1)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String field : selectFields.split(",")) {
                String[] parts = field.trim().split("(?i)\\s+as\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                Object value = DataStore.first(object, parts[0]);
                row.set(parts.length > 1 ? parts[1] : parts[0],
                        value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
