/*
 * Looks up one user's name and reports a missing user as an unsuccessful result carrying the id in
 * its message.
 */
package kd.taxc.bdtaxr.common.helper.bos.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class UserDataServiceHelper {

    /**
     * 查询用户名称；用户不存在时结果为不成功
     */
    public static TaxResult<String> queryUserNameByIds(Long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[]{new QFilter("id", QCP.equals, userId)});
        // Success carries the name with a null message.
        return user == null ? new TaxResult<>(false, null, "user not found: " + userId) : new TaxResult<>(true, user.getString("name"), null);
    }
}
