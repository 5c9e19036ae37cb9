/*
 * Wraps the platform permission check so that a runtime exception becomes an unsuccessful result
 * instead of propagating.
 */
package kd.taxc.bdtaxr.common.helper.bos.perm;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class PermDataServiceHelper {

    /**
     * 校验用户在组织下的功能权限；调用失败时结果为不成功
     */
    public static TaxResult<Boolean> checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        try {
            return new TaxResult<>(true, PermissionServiceHelper.checkPermission(userId, orgId, appId, entityNum, permItemId), null);
        } catch (RuntimeException e) {
            // On failure the data is false rather than null, so a caller that reads getData
            // without isSuccess sees no permission.
            return new TaxResult<>(false, false, e.getMessage());
        }
    }
}
