/*
 * Synchronizes tctb_license_from license rows with the unified social credit codes of the given
 * organizations, under a cluster-wide lock so that only one caller runs the sync at a time. For
 * organizations that have a CHN taxation record, rows not in status "B" receive the code from the
 * first CHN entry, and a row for the current version is added when none exists. When no such
 * record comes back at all, the code is cleared on the ids' non-"B" rows instead. All changed and
 * new rows are gathered in one list and written with a single "save" operation.
 */
package kd.taxc.tctb.business.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.common.util.DBUtils;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseDefineService;
import kd.taxc.tctb.business.taxclicense.TaxcLicensePurchaseService;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseService;

public class TaxcOrgSaveBusiness {
    private static Log logger = LogFactory.getLog(TaxcOrgSaveBusiness.class);
    /**
     * 在分布式锁内同步许可数据
     */
    public static void syncTaxLicenseWithLock(List<Long> ids) {
        DLock lock = null;
        try {
            lock = DLock.create("taxc/license/syncData");
            // tryLock does not wait: when the lock is held elsewhere, this call performs no sync
            // and only logs, so these ids are not retried here.
            boolean getLock = lock.tryLock();
            if (getLock) {
                // 执行业务逻辑代码
                syncTaxLicense(ids);
            } else {
                logger.info("TaxcOrgSaveBusiness.syncTaxLicenseWithLock没有拿到锁！");
            }
        } finally {
            // 解锁
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Returns the number of ids handled, or null for an empty list, in which case nothing is
     * queried or saved.
     */
    private static Object syncTaxLicense(List<Long> ids) {
        if (!CollectionUtils.isEmpty(ids)) {
            // 待保存的许可数据
            List<DynamicObject> saveObjs = new ArrayList<>(ids.size());
            // Only records of the CHN taxation system are fetched; ids missing from a non-empty
            // result are skipped, and the clearing branch below runs only when the whole result is
            // null or empty.
            TaxResult<List<DynamicObject>> listTaxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByIds(ids, TaxationsysMappingEnum.CHN.getId());
            // 未生成纳税主体的公司，清空未绑定许可的统一社会信用代码
            if (listTaxResult != null && !CollectionUtils.isEmpty(listTaxResult.getData())) {
                List<Long> orgIds = listTaxResult.getData().stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
                // Keyed by org.id for the helpers below; Collectors.toMap throws
                // IllegalStateException if two records share an org.id.
                Map<Long, DynamicObject> orgMap = listTaxResult.getData().stream().collect(Collectors.toMap(o -> o.getLong("org.id"), o -> o));
                if (!CollectionUtils.isEmpty(orgIds)) {
                    DynamicObject[] licenseObjs = TaxcLicenseService.queryTaxcLicenseByOrgIds(orgIds);
                    // With no license rows at all, every organization gets a fresh row; otherwise
                    // rows are matched per organization.
                    if (licenseObjs != null && licenseObjs.length > 0) {
                        dealExsitData(orgIds, orgMap, saveObjs, licenseObjs);
                    } else {
                        dealNoData(orgIds, orgMap, saveObjs);
                    }
                    if (!CollectionUtils.isEmpty(saveObjs)) {
                        // 数据变更
                        OperationServiceHelper.executeOperate("save", "tctb_license_from", saveObjs.toArray(new DynamicObject[0]), OperateOption.create());
                    }
                }
            } else {
                // Here the input ids are passed as organization ids; rows in status "B" keep their
                // code while every other row gets a null code.
                DynamicObject[] licenseObjs = TaxcLicenseService.queryTaxcLicenseByOrgIds(ids);
                if (licenseObjs != null && licenseObjs.length > 0) {
                    DynamicObject licenseObj = null;
                    int size = licenseObjs.length;
                    for (int i = 0; i < size; i++) {
                        licenseObj = licenseObjs[i];
                        if (!"B".equals(licenseObj.getString("licensestatus"))) {
                            licenseObj.set("unifiedsocialcode", null);
                            saveObjs.add(licenseObj);
                        }
                    }
                    if (!CollectionUtils.isEmpty(saveObjs)) {
                        // 数据变更
                        OperationServiceHelper.executeOperate("save", "tctb_license_from", saveObjs.toArray(new DynamicObject[0]), OperateOption.create());
                    }
                }
            }
            return ids.size();
        }
        return null;
    }

    /**
     * 处理无数据
     */
    private static void dealNoData(List<Long> orgIds, Map<Long, DynamicObject> orgMap, List<DynamicObject> saveObjs) {
        // orgMap.get(o) is never null here because orgIds and orgMap are built from the same
        // records; an organization without a CHN entry gets a row with a null code.
        orgIds.stream().forEach(o -> {
            String unifiedsocialcode = null;
            // Only the first entry whose taxation system is CHN supplies the code; later CHN
            // entries are ignored.
            Optional<DynamicObject> first = orgMap.get(o).getDynamicObjectCollection("entryentity").stream().filter(f -> f.getLong("entry_taxationsys.id") == TaxationsysMappingEnum.CHN.getId().longValue()).findFirst();
            if (first.isPresent()) {
                unifiedsocialcode = first.get().getString("entry_unifiedsocialcode");
            }
            newLicenseDynamicObject(saveObjs, o, unifiedsocialcode);
        });
    }

    /**
     * 处理以前的数据
     */
    private static void dealExsitData(List<Long> orgIds, Map<Long, DynamicObject> orgMap, List<DynamicObject> saveObjs, DynamicObject[] licenseObjs) {
        Map<Long, List<DynamicObject>> collect = Arrays.stream(licenseObjs).collect(Collectors.groupingBy(s -> s.getLong("orgid.id")));
        orgIds.stream().forEach(o -> {
            String unifiedsocialcode = null;
            Optional<DynamicObject> first = orgMap.get(o).getDynamicObjectCollection("entryentity").stream().filter(f -> f.getLong("entry_taxationsys.id") == TaxationsysMappingEnum.CHN.getId().longValue()).findFirst();
            if (first.isPresent()) {
                unifiedsocialcode = first.get().getString("entry_unifiedsocialcode");
            }
            if (collect.containsKey(o)) {
                // 原企业已存在的设置代码
                String finalUnifiedsocialcode = unifiedsocialcode;
                collect.get(o).stream().forEach(s->{
                    // Rows in status "B" keep their current code; every other row of the
                    // organization takes the new one, even when it is null.
                    if(!"B".equals(s.getString("licensestatus"))){
                        s.set("unifiedsocialcode", finalUnifiedsocialcode);
                    }
                });
                String version = TaxcLicensePurchaseService.getVersion();
                // A row is created only when none of the organization's rows carries the current
                // version, e.g. rows with ver "X" and "Y" and a current version "Y" add nothing.
                Optional<DynamicObject> licenseFirst = collect.get(o).stream().filter(s -> version.equals(s.getString("ver"))).findFirst();
                if (!licenseFirst.isPresent()) {
                    newLicenseDynamicObject(saveObjs, o, unifiedsocialcode);
                }
                // All of the organization's rows are saved, including "B" rows left unchanged.
                saveObjs.addAll(collect.get(o));
            } else {
                newLicenseDynamicObject(saveObjs, o, unifiedsocialcode);
            }
        });
    }

    /**
     * 不是最新版本数据的公司，需要生成一个最新的版本数据行。
     */
    private static void newLicenseDynamicObject(List<DynamicObject> saveObjs, Long o, String unifiedsocialcode) {
        // One row is added for each LicenseEnum constant whose version equals the version from
        // TaxcLicensePurchaseService.getVersion, so nothing is added when no constant matches.
        String version = TaxcLicensePurchaseService.getVersion();
        for (TaxcLicenseDefineService.LicenseEnum lisenseVesionEnum : TaxcLicenseDefineService.LicenseEnum.values()) {
            if (lisenseVesionEnum.getVersion().equals(version)) {
                DynamicObject d = BusinessDataServiceHelper.newDynamicObject("tctb_license_from");

                // Each new row gets a fresh id from DBUtils.getLongId, the enum's group and
                // version, and starts in status "A".
                d.set("id", DBUtils.getLongId("tctb_license_from"));
                d.set("orgid", o);
                d.set("group", Long.valueOf(lisenseVesionEnum.getGroup()));
                d.set("unifiedsocialcode", unifiedsocialcode);
                d.set("licensestatus", "A");
                d.set("ver", lisenseVesionEnum.getVersion());
                d.set("password", "");
                saveObjs.add(d);
            }
        }
    }
}
