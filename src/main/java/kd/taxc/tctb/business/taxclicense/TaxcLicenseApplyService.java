/*
 * Validates tax-license application bills and then writes approved entries back to the license
 * records and the tax organisations. checkUnifiedsocialcode and checkOnTheWay each return a map
 * from bill id to an optional error message; an empty Optional means the bill passed.
 * checkLicenseEnough returns the first failing license group's message for a whole batch. After
 * the checks, syncUpdateTaxLicense loads the licenses and organisations the entries point to, sets
 * each license active or cancelled, and saves them in one call. syncUpdateTaxOrg separately pushes
 * the same split of organisations to a remote service.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.common.util.StringUtil;
import kd.taxc.license.LicenseGroupUtil;

public class TaxcLicenseApplyService {

    /**
     * Used only by updateLicenceStatus, to record failed remote calls.
     */
    private static Log logger = LogFactory.getLog(TaxcLicenseApplyService.class);
    /**
     * 查询申请单据
     */
    public static DynamicObject[] queryTaxLicenseApplyByIds(List<Long> ids){
        // Loads the header and every entry field the checks and sync methods read, with the newest
        // bill numbers first.
        return TaxcLicenseApplyDao.queryTaxLicenseApplyByIds(ids,"id,billno,billstatus,creator,modifier,auditor,auditdate,"
            + "modifytime,createtime,entryentity,entryentity.seq,entryentity.org,"
            + "entryentity.unifiedsocialcode,entryentity.group,"
            + "entryentity.applystatus,entryentity.entrymodifier,entryentity.entrymodifydate,entryentity.licenseid","billno desc");
    }
    /**
     * 查询licenseId在途的数据
     */
    public static DynamicObject[] queryOnTheWayLicenseApply(List<Long> licenseIds){
        // Loads the same fields as queryTaxLicenseApplyByIds, but with no ordering; the DAO
        // decides which bills count as in flight.
        return TaxcLicenseApplyDao.queryOnTheWayLicenseApply(licenseIds,"id,billno,billstatus,creator,modifier,auditor,auditdate,"
            + "modifytime,createtime,entryentity,entryentity.seq,entryentity.org,"
            + "entryentity.unifiedsocialcode,entryentity.group,"
            + "entryentity.applystatus,entryentity.entrymodifier,entryentity.entrymodifydate,entryentity.licenseid");
    }

    /**
     * 获取组织信息
     */
    public static Map<Long,DynamicObject> getOrgMap(List<Long> orgIds){

        // Stays empty when the lookup fails, so callers then get null for every organisation.
        Map<Long, DynamicObject> orgMap = new HashMap<>(10);
        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdsAndTaxationsysId(orgIds, TaxationsysMappingEnum.CHN.getId(), true);
        if (taxResult!=null && taxResult.isSuccess()) {
            List<DynamicObject> orgs = taxResult.getData();
            // Collectors.toMap throws IllegalStateException if two returned organisations share an
            // id.
            orgMap = orgs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        }

        return orgMap;
    }

    /**
     * 校验统一社会信用代码
     */
    public static Map<Long, Optional<String>> checkUnifiedsocialcode(List<DynamicObject> colls){
        // Ids are collected per entry, so duplicates are passed through unchanged.
        List<Long> orgIds = colls.stream()
            .flatMap(obj -> obj.getDynamicObjectCollection("entryentity").stream())
            .map(entry -> entry.getDynamicObject("org").getLong("id"))
                .collect(Collectors.toList());

        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdsAndTaxationsysId(orgIds, TaxationsysMappingEnum.CHN.getId(), true);
        Map<Long, Optional<String>> result = new HashMap<>(10);
        if (taxResult!=null && taxResult.isSuccess()) {
            List<DynamicObject> orgs = taxResult.getData();
            // Only organisations with a non-empty unifiedsocialcode are valid; an organisation
            // missing from the result fails the same way as one whose code is blank.
            Map<Long, DynamicObject> validOrgMap = orgs.stream().filter(v -> StringUtil.isNotEmpty(v.getString("unifiedsocialcode"))).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

            DynamicObjectCollection entries = null;

            for (DynamicObject obj : colls) {
                entries = obj.getDynamicObjectCollection("entryentity");
                // Each bill starts as passing; the first entry with an invalid organisation
                // overwrites it with the message, and the break skips that bill's remaining
                // entries.
                result.put(obj.getLong("id"), Optional.empty());
                for (DynamicObject entry : entries) {
                    Long orgid = entry.getDynamicObject("org").getLong("id");
                    if (!validOrgMap.containsKey(orgid)) {
                        result.put(obj.getLong("id"),Optional.of(ResManager.loadKDString("所选择的数据中，“统一社会信用代码”不能为空。请先在“纳税主体信息”中补全信息。","TaxcLicenseApplyBusiness_1","taxc-tctb-business",new Object[0])));
                        break;
                    }
                }
            }
        }
         // When the lookup fails or has no data, this overrides every bill with the error, so none
         // can pass.
         if (taxResult==null || !taxResult.isSuccess() || taxResult.getData()==null) {
            for (DynamicObject obj : colls) {
                result.put(obj.getLong("id"),Optional.of(ResManager.loadKDString("所选择的数据中，“统一社会信用代码”不能为空。请先在“纳税主体信息”中补全信息。","TaxcLicenseApplyBusiness_1","taxc-tctb-business",new Object[0])));
            }
        }
        return result;
    }

    /**
     * 校验在途数据
     */
    public static Map<Long,Optional<String>> checkOnTheWay(List<DynamicObject> colls){
        // Indexes the submitted bills by id so that stored copies of the same bills are not
        // counted twice; duplicate ids would make toMap throw.
        Map<Long, DynamicObject> map = colls.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        List<Long> licenseIds = colls.stream()
                .flatMap(obj -> obj.getDynamicObjectCollection("entryentity").stream())
                .map(entry -> entry.getLong("licenseid"))
                .collect(Collectors.toList());
        DynamicObject[] dbColls = queryOnTheWayLicenseApply(licenseIds);
        List<DynamicObject> uniqueDbColls = Stream.of(dbColls).filter(obj -> !map.containsKey(obj.getLong("id"))).collect(Collectors.toList());
        // Mutates the caller's list, which must be modifiable; afterwards it also holds the
        // in-flight bills, and those bills get entries in the result too.
        colls.addAll(uniqueDbColls);
        // Groups every entry, from both submitted and stored bills, by license. Example: bill 1
        // submits license 7 and stored bill 2 already holds license 7, so group 7 has size 2 and
        // both bills are flagged.
        Map<Long, List<DynamicObject>> groupMap = colls.stream()
                .flatMap(obj -> obj.getDynamicObjectCollection("entryentity").stream())
                .collect(Collectors.groupingBy(obj -> obj.getLong("licenseid")));

        Map<Long,Optional<String>> result = new HashMap<>(10);
        DynamicObjectCollection entries = null;
        for(DynamicObject obj : colls){

            entries = obj.getDynamicObjectCollection("entryentity");

            result.put(obj.getLong("id"), Optional.empty());
            List<DynamicObject> values;
            for(DynamicObject entry : entries){
                values = groupMap.get(entry.getLong("licenseid"));
                // A size above 1 means the license appears in more than one entry. This includes
                // two entries of the same bill.
                if(values != null && values.size() > 1) {
                    result.put(obj.getLong("id"), Optional.of(ResManager.loadKDString("所勾选的数据中包含了正在申请中的数据，请勿重复申请。", "TaxcLicenseApplyBusiness_2", "taxc-tctb-business", new Object[0])));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 校验许可够不够
     */
    public static Optional<String> checkLicenseEnough(DynamicObject[] coll){
        Stream<DynamicObject> entryStream = Stream.of(coll)
                .flatMap(obj -> obj.getDynamicObjectCollection("entryentity").stream());
        // Entries from all bills are pooled per license group, so counts add up across bills.
        Map<Long, List<DynamicObject>> groupMap = entryStream.collect(Collectors.groupingBy(obj -> obj.getDynamicObject("group").getLong("id")));
        List<Long> groupIds = new ArrayList<>(10);
        for(Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()){
            groupIds.add(entry.getKey());
        }
        // Used counts for all groups are fetched in one call, before the loop.
        Map<Long,Integer> licenseUsedMap = TaxcLicenseService.getLicenseUsedCount(groupIds);

        Map<String, List<DynamicObject>> applyStatusMap = null;
        int applyCount = 0, cancelCount , usedCount;
        Long groupId = null;
        for(Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()){
            groupId = entry.getKey();
            // Status "A" is counted as an apply and "B" as a cancel; entries with any other status
            // are left out of both counts.
            applyStatusMap = entry.getValue().stream().collect(Collectors.groupingBy(obj -> obj.getString("applystatus")));
            applyCount = applyStatusMap.getOrDefault("A", new ArrayList<>(1)).size();
            cancelCount = applyStatusMap.getOrDefault("B", new ArrayList<>(1)).size();
            // A group with no used-count record is treated as having 0 licenses in use.
            usedCount = licenseUsedMap.getOrDefault(groupId, 0);
            Optional<String> result = TaxcLicenseBusiness.checkLicenseEnough(groupId, applyCount, cancelCount, usedCount);
            // Returns on the first failing group. The groups come from a HashMap, so when several
            // fail, which message is returned is not fixed.
            if(result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /**
     * 同步更新许可数据
     */
    public static void syncUpdateTaxLicense(DynamicObject[] objs){
        // A null or empty array returns at once with no queries.
        if(ObjectUtils.isEmpty(objs)) return;
        List<Long> orgIds = new ArrayList<>(10);
        List<Long> licenseIds = new ArrayList<>(10);
        // Collects every organisation id and license id first, so the licenses and organisations
        // are each loaded in one batch.
        Stream.of(objs)
                .flatMap(obj -> obj.getDynamicObjectCollection("entryentity").stream())
                .forEach(entry -> { orgIds.add(entry.getDynamicObject("org").getLong("id"));licenseIds.add(entry.getLong("licenseid"));});

        DynamicObject[] taxLicenses = TaxcLicenseService.queryTaxLicenseByIds(licenseIds);
        Map<Long, DynamicObject> taxLicenseMap = Stream.of(taxLicenses)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, DynamicObject> orgMap = getOrgMap(orgIds);


        List<DynamicObject> saveList = new ArrayList<>(10);
        Stream.of(objs)
                .flatMap(obj -> obj.getDynamicObjectCollection("entryentity").stream())
                .forEach(entry -> {
            DynamicObject taxLicense = taxLicenseMap.get(entry.getLong("licenseid"));
            DynamicObject org = orgMap.get(entry.getDynamicObject("org").getLong("id"));
            // updateLicense leaves the record untouched when the license or the organisation was
            // not found.
            updateLicense(taxLicense, entry, org);
            saveList.add(taxLicense);
        });
        // Every updated license is saved in a single call.
        if(saveList.size() > 0) SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
    }

    /**
     * Status "A" (case-insensitive) activates the license; every other status is handled as a
     * cancellation.
     */
    private static void updateLicense(DynamicObject taxLicense, DynamicObject entry, DynamicObject org){
        if(taxLicense == null || entry == null || org == null) return;
        String applyStatus = entry.getString("applystatus");
        Long groupId = taxLicense.getDynamicObject("group").getLong("id");
        if("A".equalsIgnoreCase(applyStatus)){
            // Copies the organisation's current social credit code onto the license at activation.
            taxLicense.set("unifiedsocialcode", org.get("unifiedsocialcode"));
            taxLicense.set("licensestatus","B");
            taxLicense.set("activeuserid", RequestContext.get().getCurrUserId());
            taxLicense.set("activedate", new Date());
            // The password is computed after the status, user and date fields are set, so it sees
            // the updated record; the group id is passed as a string.
            taxLicense.set("password", LicenseGroupUtil.password(taxLicense,String.valueOf(groupId)));
        }else{
            taxLicense.set("canceluserid", RequestContext.get().getCurrUserId());
            taxLicense.set("canceldate", new Date());
            taxLicense.set("licensestatus","C");
            // Recomputed on cancellation as well, again after the status fields change.
            taxLicense.set("password", LicenseGroupUtil.password(taxLicense,String.valueOf(groupId)));

        }
    }

    /**
     * Sorts the entries' organisations by status, the same way updateLicense does. It then makes
     * at most two remote calls: one with status "B" for applied organisations and one with "C" for
     * cancelled ones.
     */
    public static void syncUpdateTaxOrg(DynamicObject[] objs) {
        if(ObjectUtils.isEmpty(objs)) return;

        Stream<DynamicObject> entryStream = Stream.of(objs)
                .flatMap(obj -> obj.getDynamicObjectCollection("entryentity").stream());
        List<Long> applyOrgIds = new ArrayList<>(10);
        List<Long> cancelOrgIds = new ArrayList<>(10);
        entryStream.forEach(entry -> {
            if("A".equalsIgnoreCase(entry.getString("applystatus")))  applyOrgIds.add(entry.getDynamicObject("org").getLong("id"));
            else cancelOrgIds.add(entry.getDynamicObject("org").getLong("id"));
        });
        if(applyOrgIds.size() > 0) updateLicenceStatus(applyOrgIds, "B");
        if(cancelOrgIds.size() > 0) updateLicenceStatus(cancelOrgIds, "C");




    }
    private static void updateLicenceStatus(List<Long> orgids,String status){
        try {
            // Any exception is caught and only its message is logged, so the caller never sees a
            // failed update.
            DispatchServiceHelper.invokeBizService("bamp","bastax","TaxOrgUpdateService", "updateLicenceStatus", new Object[]{orgids,status});
        }catch (Exception e){
            logger.error(e.getMessage());
        }
    }

}
