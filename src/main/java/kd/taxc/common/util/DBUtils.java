/*
 * Asks the platform database layer for a new long id for the named entity.
 */
package kd.taxc.common.util;

import kd.bos.db.DB;

public class DBUtils {

    public static long getLongId(String entityName) {
        return DB.genLongId(entityName);
    }
}
