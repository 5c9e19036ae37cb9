/*
 * Reads entity metadata from the platform cache to build a comma-separated field list.
 */
package kd.taxc.bdtaxr.common.util.metadata;

import kd.bos.entity.EntityMetadataCache;

public class MetadataUtil {

    /**
     * The entity's property names, comma-separated.
     */
    public static String getAllSubFieldString(String entityName) {
        return String.join(",", EntityMetadataCache.getDataEntityType(entityName).getProperties());
    }
}
