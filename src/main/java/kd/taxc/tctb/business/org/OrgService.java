/*
 * Finds the names of users who hold a post in a given org. The database query loads users that
 * have any entry row pointing at the org. The stream then keeps a user only when one such row also
 * carries a non-blank position. The class holds no state.
 */
package kd.taxc.tctb.business.org;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class OrgService {

    /**
     * 在该组织任职（部门为该组织且有岗位）的人员名称
     */
    public List<String> getPersonNames(Long orgId, String roletype) {
        // The database filter is coarse: a user with several entry rows can match through a row
        // that names the org but has no position, so the rows are checked again below.
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,name,entryentity.dpt,entryentity.position",
                new QFilter[]{new QFilter("entryentity.dpt", QCP.equals, orgId)});
        return Stream.of(users)
                .filter(user -> user.getDynamicObjectCollection("entryentity").stream()
                        .anyMatch(entry -> orgId.equals(entry.getLong("dpt.id")) && StringUtils.isNotBlank(entry.getString("position"))))
                .map(user -> user.getString("name")).collect(Collectors.toList());
    }
}
