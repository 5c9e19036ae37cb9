/*
 * The single check returns a map with the keys hasLicense and msg. The batch check returns one
 * flag per org id. check3 and check3Batch first turn the app id into a license group through
 * TaxcLicenseDefineService. Both paths then share getLicensedOrgIds before calling
 * TaxcLicenseBusiness.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * An org passes when it holds an in-use ("B") license row of the group and version, and the
 * product license for the app passes. The org row is looked at first.
 */
public class TaxcLicenseCheckService {

    public static Map<String, Object> check3(Object orgid, String appid, String ver) {
        return check(orgid, appid, ver, TaxcLicenseDefineService.getV3LicenseByAppid(appid));
    }

    public static Map<String, Object> check(Object orgid, String appid, String ver, String group) {
        // Capacity 2 fits the two keys put below.
        Map<String, Object> result = new HashMap<>(2);
        // A null or empty group also yields an empty set, so the org fails with the not-assigned
        // message and the product check is never called.
        if (getLicensedOrgIds(Collections.singletonList(orgid), ver, group).isEmpty()) {
            result.put("hasLicense", Boolean.FALSE);
            result.put("msg", ResManager.loadKDString("当前组织未分配许可，请先申请许可。", "TaxcLicenseCheckService_0", "taxc-tctb-business", new Object[0]));
            return result;
        }
        LicenseCheckResult checkResult = TaxcLicenseBusiness.checkTxftPerformGroup(appid);
        // Boolean.TRUE.equals turns a null hasLicense into false.
        result.put("hasLicense", Boolean.TRUE.equals(checkResult.getHasLicense()));
        result.put("msg", checkResult.getMsg());
        return result;
    }

    public static Map<Long, Boolean> check3Batch(List<Long> orgids, String appid, String ver) {
        return checkBatch(orgids, appid, ver, TaxcLicenseDefineService.getV3LicenseByAppid(appid));
    }

    public static Map<Long, Boolean> checkBatch(List<Long> orgids, String appid, String ver, String group) {
        Set<Long> licensedOrgIds = getLicensedOrgIds(orgids, ver, group);
        // The product check runs at most once per batch and is skipped when no org holds a row.
        // For example, orgs [1,2] with only 2 in the rows and a passing product check give
        // {1=false, 2=true}.
        boolean appLicensed = !licensedOrgIds.isEmpty() && Boolean.TRUE.equals(TaxcLicenseBusiness.checkTxftPerformGroup(appid).getHasLicense());
        // Duplicate ids in orgids collapse into one key.
        Map<Long, Boolean> result = new HashMap<>(orgids.size());
        for (Long orgid : orgids) {
            result.put(orgid, appLicensed && licensedOrgIds.contains(orgid));
        }
        return result;
    }

    private static Set<Long> getLicensedOrgIds(List<?> orgids, String ver, String group) {
        // With no group there is nothing to match, and this guard also keeps Long.valueOf below
        // from receiving an empty string.
        if (group == null || group.isEmpty()) {
            return Collections.emptySet();
        }
        QFilter qFilter = new QFilter("orgid", QCP.in, orgids);
        // group carries a number as text; text that is not numeric throws NumberFormatException
        // here.
        qFilter.and(new QFilter("group", QCP.equals, Long.valueOf(group)));
        qFilter.and(new QFilter("ver", QCP.equals, ver));
        qFilter.and(new QFilter("licensestatus", QCP.equals, "B"));
        // Only the orgid column is read and collected into a set, so several rows for one org
        // count once.
        return QueryServiceHelper.query("tctb_license_from", "orgid", new QFilter[]{qFilter}).stream()
                .map(row -> row.getLong("orgid")).collect(Collectors.toSet());
    }
}
