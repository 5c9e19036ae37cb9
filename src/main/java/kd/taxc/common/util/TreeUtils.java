/*
 * Lists every organisation's id with no filter.
 */
package kd.taxc.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {

    /**
     * 全部组织（id）
     */
    public static DynamicObjectCollection getOrgLists() {
        // A null filter returns all bos_org rows, so the result grows with the organisation count.
        return QueryServiceHelper.query("bos_org", "id", null);
    }
}
