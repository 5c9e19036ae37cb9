/*
 * Loads a single org by id with only its id, name and number through the platform loader; the
 * class holds no state.
 */
package kd.taxc.tctb.business.taxcmain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxInfoHomeDao {

    /**
     * 查询组织，不存在时返回 null
     */
    public static DynamicObject queryOrgById(Long id) {
        return BusinessDataServiceHelper.loadSingle("bos_org", "id,name,number", new QFilter[]{new QFilter("id", QCP.equals, id)});
    }
}
