/*
 * The query methods pass straight through to TaxcLicenseDao. The check methods return an Optional
 * that holds a localized refusal message, or is empty when the apply may go on. checkLicenseEnough
 * compares the used count, taken from the DAO or from the caller, plus the applied count minus the
 * cancelled count against the purchased total from TaxcLicensePurchaseService. checkOnTheWay asks
 * TaxcLicenseApplyService for submitted applications.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 * License queries and apply checks over TaxcLicenseDao.
 */
public class TaxcLicenseService {

    public static DynamicObject[] queryTaxcLicenseByOrgIds(List<Long> orgIds) {
        return TaxcLicenseDao.queryTaxLicenseByOrgIds(orgIds);
    }

    /**
     * 许可组当前版本已使用（B）的许可数
     */
    public static int getLicenseUsedCount(Long groupId) {
        // Loads the matching rows only to count them.
        return TaxcLicenseDao.queryTaxLicenseByGroupId(groupId).length;
    }

    public static Map<Long, Integer> getLicenseUsedCount(List<Long> groupIds) {
        // Only groups with at least one row get an entry. A group with none is absent rather than
        // mapped to 0, so callers must read a missing key as zero; for example, rows of groups 5,
        // 5 and 7 give {5=2, 7=1}.
        Map<Long, Integer> usedMap = new HashMap<>(10);
        for (DynamicObject license : TaxcLicenseDao.queryTaxLicenseByGroupIds(groupIds)) {
            usedMap.merge(license.getLong("group.id"), 1, Integer::sum);
        }
        return usedMap;
    }

    public static DynamicObject queryTaxLicenseGroupById(Long groupId) {
        return TaxcLicenseDao.queryTaxLicenseGroupById(groupId);
    }

    public static DynamicObject[] queryTaxLicenseByIds(List<Long> ids) {
        // A fixed field list is used, and the null order leaves ordering to the DAO.
        return TaxcLicenseDao.queryTaxLicenseByIds(ids, "id,unifiedsocialcode,activeuserid,canceluserid,activedate,canceldate,"
                + "password,group,licensestatus,orgid,ver", null);
    }

    public static DynamicObject[] getLicenseOrgIdByGroupAndstatus(Long groupId, String licensestatus) {
        return TaxcLicenseDao.getLicenseOrgIdByGroupAndstatus(groupId, licensestatus);
    }

    /**
     * 校验许可的统一社会信用代码
     */
    public static Optional<String> checkUnifiedsocialcode(DynamicObject[] licenses) {
        // One blank code fails the whole selection, while an empty array passes.
        if (Stream.of(licenses).anyMatch(license -> StringUtils.isBlank(license.getString("unifiedsocialcode")))) {
            return Optional.of(ResManager.loadKDString("所选择的数据中，“统一社会信用代码”不能为空。请先在“纳税主体信息”中补全信息。", "TaxcLicenseService_0", "taxc-tctb-business", new Object[0]));
        }
        return Optional.empty();
    }

    /**
     * 校验许可是否在申请中
     */
    public static Optional<String> checkOnTheWay(List<Long> licenseIds) {
        // Any submitted application that touches one of the ids blocks the whole apply.
        if (TaxcLicenseApplyService.queryOnTheWayLicenseApply(licenseIds).length > 0) {
            return Optional.of(ResManager.loadKDString("所勾选的数据中包含了正在申请中的数据，请勿重复申请。", "TaxcLicenseService_1", "taxc-tctb-business", new Object[0]));
        }
        return Optional.empty();
    }

    public static Optional<String> checkLicenseEnough(Long groupId, int applyCount, int cancelCount) {
        // Fetches the used count first, then delegates to the four-argument form.
        return checkLicenseEnough(groupId, applyCount, cancelCount, getLicenseUsedCount(groupId));
    }

    /**
     * 校验已使用数加申请数减取消数是否超出购买数量
     */
    public static Optional<String> checkLicenseEnough(Long groupId, int applyCount, int cancelCount, int usedCount) {
        // The purchased total is keyed by the group id as text.
        int totalNumber = TaxcLicensePurchaseService.getTotalNumber(String.valueOf(groupId));
        // Reaching the total exactly still passes. With total 10, used 8, applied 3 and cancelled
        // 1 the sum is 10, which is not over; applied 4 gives 11 and fails.
        if (usedCount + applyCount - cancelCount > totalNumber) {
            // The four numbers fill the placeholders in order: total, used, applied, cancelled.
            return Optional.of(ResManager.loadKDString("许可数量不足：已购买%1$s个，已使用%2$s个，本次申请%3$s个，取消%4$s个。", "TaxcLicenseService_2", "taxc-tctb-business",
                    totalNumber, usedCount, applyCount, cancelCount));
        }
        return Optional.empty();
    }
}
