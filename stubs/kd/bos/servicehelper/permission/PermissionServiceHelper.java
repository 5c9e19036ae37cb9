package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform: a user has a permission in an org when a perm_userrole row joins
 * that user and org and names no permitem, or names this permission item.
 */
public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "permitem",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("org", "=", orgId)})) {
            String permItem = row.getString("permitem");
            if (permItem == null || permItem.isEmpty() || permItem.equals(permItemId)) {
                return true;
            }
        }
        return false;
    }
}
