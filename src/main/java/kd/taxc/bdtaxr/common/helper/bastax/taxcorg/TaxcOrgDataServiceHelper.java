/*
 * Loads tax org records either by record id or by org id, with an optional enable filter. Both
 * paths meet in one query, which adds a taxation-system entry condition and loads a fixed field
 * list. The result always reports success with a null message.
 */
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 纳税主体（bastax_taxorg，id 与组织 id 相同）查询
 */
public class TaxcOrgDataServiceHelper {
    private static final String BASTAX_TAXORG = "bastax_taxorg";

    /**
     * 按纳税主体id查询含该税制分录的纳税主体
     */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByIds(List<Long> ids, Long taxationsysId) {
        return query(new QFilter("id", QCP.in, ids), taxationsysId);
    }

    /**
     * 按组织id查询含该税制分录的纳税主体，enable 为 true 时只取启用的
     */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIdsAndTaxationsysId(List<Long> orgIds, Long taxationsysId, boolean enable) {
        QFilter filter = new QFilter("org", QCP.in, orgIds);
        // With enable false, disabled tax orgs are returned as well.
        if (enable) {
            filter.and("enable", QCP.equals, "1");
        }
        return query(filter, taxationsysId);
    }

    private static TaxResult<List<DynamicObject>> query(QFilter filter, Long taxationsysId) {
        // and() modifies the filter passed in, so the caller's QFilter object keeps this
        // condition.
        filter.and("entryentity.entry_taxationsys", QCP.equals, taxationsysId);
        // Only the listed fields are loaded; any other property of a returned record is not
        // filled.
        DynamicObject[] taxOrgs = BusinessDataServiceHelper.load(BASTAX_TAXORG, "id,org,unifiedsocialcode,enable,entryentity.entry_taxationsys,entryentity.entry_unifiedsocialcode", new QFilter[]{filter});
        // Arrays.asList is a fixed-size view of the loaded array, so adding to or removing from
        // the list throws.
        return new TaxResult<>(true, Arrays.asList(taxOrgs), null);
    }
}
