/*
 * Loads tax main records ("tctb_tax_main"), their organizations, version records and change
 * records through the ORM service helpers, and decides whether and how the tax main page may be
 * opened. checkOpenTaxMain drives the page path: it loads the record by id, derives the view
 * status from billstatus, then calls checkPermission for query, add-new or edit rights and, when
 * editing, checkDataMutex, recording the outcome in an OpenTaxMainVo. checkSavePermission reuses
 * checkPermission and queryOrgById to build a localized refusal message. The version helpers
 * return the newest record per organization or per main table id, and doAuditJob hands ids to a
 * background task.
 */
package kd.taxc.tctb.business.taxcmain;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.user.UserDataServiceHelper;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.enums.TaxTypeComboEnum;
import kd.taxc.tctb.common.vo.OpenTaxMainVo;

/**
 * Holds no state: every member is static, so callers use it without creating an instance.
 */
public class TaxInfoHomeBusiness {
    /**
     * 根据id获取对应纳税主体
     *
     * @param pkid
     * @return
     */
    public static DynamicObject getTaxMainInfoById(Long pkid) {

        // Loads every field of the record by primary key; getTaxMainInfo at the end of the class
        // does the same call.
        return BusinessDataServiceHelper.loadSingle(pkid, "tctb_tax_main");
    }


    public static DynamicObject queryTaxMainInfoById(Long pkid, String selectProperties) {
        QFilter qFilter = new QFilter("id", QCP.equals, pkid);
        // Unlike getTaxMainInfoById, only selectProperties are loaded; the first match is
        // returned, or null when the id has no record.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctb_tax_main", selectProperties, new QFilter[]{qFilter});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            return dynamicObjects[0];
        }
        return null;
    }

    public static DynamicObject[] queryTaxMainInfoByOrgId(Long orgId, String selectProperties) {
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgId);
        // Returns every tax main of the organization, so the array may hold several records or
        // none.
        return BusinessDataServiceHelper.load("tctb_tax_main", selectProperties, new QFilter[]{orgFilter});
    }

    /**
     * 查询组织信息
     *
     * @param id
     * @return
     */
    public static DynamicObject queryOrgById(Long id) {
        return TaxInfoHomeDao.queryOrgById(id);
    }


    /**
     * 通过id和组织和税制进行查询纳税主体
     *
     * @param id
     * @param orgId
     * @param taxationSys
     * @return
     */
    public static DynamicObject queryTaxMainByIdAndOrgIdAndTaxationSys(Long id, Long orgId, Long taxationSys) {
        // Three lookups in priority order: id alone wins, otherwise org plus taxation system,
        // otherwise the org's record that sorts first by taxationsys. The result is null when
        // nothing matches.
        DynamicObject taxMain = null;
        if (id != null) {
            QFilter filter = new QFilter("id", QCP.equals, id);
            // When id is given, orgId and taxationSys are ignored entirely.
            taxMain = QueryServiceHelper.queryOne(TaxcMainConstant.ENTITYNAME, "id,orgid.id,orgid.name", new QFilter[]{filter});
        } else {
            if (taxationSys != null) {
                //如果有指定税制，根据组织和税制进行查询
                QFilter filter = new QFilter("orgid.id", QCP.equals, orgId);
                filter.and(new QFilter("taxationsys.id", QCP.equals, taxationSys));
                taxMain = QueryServiceHelper.queryOne(TaxcMainConstant.ENTITYNAME, "id,orgid.id,orgid.name", new QFilter[]{filter});
            } else {
                //如果没有指定税制，取按税制升序排列的第一个纳税主体
                QFilter filter = new QFilter("orgid", QCP.equals, orgId);
                // load with a sort is used here instead of queryOne so that the ascending order
                // decides which row comes first when the org has several tax mains.
                DynamicObject[] dobj = BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME, "id,orgid.id,orgid.name", new QFilter[]{filter}, "taxationsys asc");
                if (EmptyCheckUtils.isNotEmpty(dobj)) {
                    taxMain = dobj[0];
                }
            }
        }
        return taxMain;
    }

    /**
     * 纳税主体权限校验
     *
     * @param orgId
     * @param permItemId
     * @return
     */
    public static boolean checkPermission(Long orgId, String permItemId, String entityNum) {
        // The app id is read from the entity's metadata, so entityNum must name an entity known to
        // the metadata cache.
        String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
        TaxResult<Boolean> result = PermDataServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), orgId, appId, entityNum, permItemId);
        // A failed permission call counts as having no permission instead of raising an error.
        return result.isSuccess() ? result.getData() : false;
    }

    /**
     * 根据标识获取业务应用
     *
     * @param num
     * @return
     */
    public static String getBizappByNum(String num) {
        // Returns the id of the first business app whose number equals num, or null when there is
        // none.
        QFilter bizappidQfilter = new QFilter("number", "=", num);
        DynamicObjectCollection bizappObj = QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[]{bizappidQfilter});
        if (bizappObj == null || bizappObj.size() == 0)
            return null;
        return bizappObj.get(0).getString("id");
    }


    /**
     * 验证新增、修改权限
     *
     * @param orgId
     * @param permItem
     * @return
     */
    public static Optional<String> checkSavePermission(Long orgId, String permItem) {
        // Without an org there is nothing to check, so an empty Optional (no refusal) is returned.
        if (orgId == null) {
            return Optional.empty();
        }
        //权限校验
        boolean hasPermission = checkPermission(orgId, permItem, "tctb_tax_main");
        if (!hasPermission) {
            // orgName stays null when the org can't be loaded, and String.format then prints
            // "null" inside the message.
            String orgName = null;
            DynamicObject org = queryOrgById(orgId);
            if (org != null) {
                orgName = org.getString("name");
            }
            String tipMessage = null;
            // This permission item is the same one checkOpenTaxMain checks for edit rights, so it
            // gets the modify message; any other item is reported as a missing add-new permission.
            if ("4715a0df000000ac".equals(permItem)) {
                tipMessage = String.format(ResManager.loadKDString("当前用户没有组织“%s”的纳税主体修改权限，请联系管理员。", "TaxInfoHomeBusiness_1", "taxc-tctb-business", new Object[0]), orgName);
            } else {
                tipMessage = String.format(ResManager.loadKDString("当前用户没有组织“%s”的纳税主体新增权限，请联系管理员。", "TaxInfoHomeBusiness_2", "taxc-tctb-business", new Object[0]), orgName);
            }
            return Optional.of(tipMessage);
        }
        return Optional.empty();
    }

    /**
     * 校验数据锁
     *
     * @param pkId
     * @param entityNum
     * @return
     */
    public static Optional<String> checkDataMutex(Long pkId, String entityNum) {
        // A record without a primary key can't be locked yet, so there is nothing to report.
        if (pkId == null) {
            return Optional.empty();
        }
        DataMutexImpl dataMutex = new DataMutexImpl();
        // Reads the network-control lock on this record; a null map means no one holds it.
        Map<String, String> lockInfo = dataMutex.getLockInfo(String.valueOf(pkId), "default_netctrl", entityNum);
        // A lock held by the current user is not a conflict, so only a lock held by another user
        // produces a message.
        if (lockInfo != null && !lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
            // If the user name lookup fails, the message is built with an empty name.
            String username = "";
            TaxResult<String> result = UserDataServiceHelper.queryUserNameByIds(Long.valueOf(lockInfo.get("userid")));
            if (result != null && result.isSuccess()) {
                username = result.getData();
            }
            String tipMessage = String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "TaxInfoHomeBusiness_0", "taxc-tctb-business", new Object[0]), username);
            return Optional.of(tipMessage);
        }
        return Optional.empty();
    }

    /**
     * 验证打开页面
     *
     * @param pkId
     * @param orgId
     * @return
     */
    public static OpenTaxMainVo checkOpenTaxMain(Long pkId, Long orgId) {
        // The result starts with open set to true and the caller's ids; the later steps can only
        // turn it down or lower the view status.
        OpenTaxMainVo openTaxMainVo = new OpenTaxMainVo();
        openTaxMainVo.setPkId(pkId);
        openTaxMainVo.setOrgId(orgId);
        openTaxMainVo.setOpen(true);

        OperationStatus operationStatus = null;
        // An existing record opens for editing only when billstatus is "A", and read-only
        // otherwise. orgId is replaced by the record's own org so that permissions are checked
        // against the right one.
        if (pkId != null) {
            DynamicObject main = queryTaxMainInfoById(pkId, "orgid.id,billstatus");
            // The record was removed after the caller got its id, so opening is refused with the
            // "exist" tip.
            if (main == null) {
                String msg = ResManager.loadKDString("跳转失败：数据已不存在，请刷新页面后操作。", "TaxInfoHomeBusiness_3", "taxc-tctb-business", new Object[0]);
                openTaxMainVo.setOpen(false);
                openTaxMainVo.setTipClassify("exist");
                openTaxMainVo.setTipMessage(msg);
                return openTaxMainVo;
            }
            String billStatus = main.getString("billstatus");
            operationStatus = "A".equals(billStatus) ? OperationStatus.EDIT : OperationStatus.VIEW;
            orgId = main.getLong("orgid.id");
            openTaxMainVo.setOrgId(orgId);
        } else {
            // No id means a new record is being created under the org the caller passed.
            operationStatus = OperationStatus.ADDNEW;
        }
        openTaxMainVo.setViewStatus(operationStatus);
        String orgName = null;
        if (orgId != null) {
            DynamicObject org = queryOrgById(orgId);
            if (org != null) {
                orgName = org.getString("name");
            }
        }

        // Query permission is needed in every mode; without it the page is not opened at all.
        boolean hasViewPermission = checkPermission(orgId, "47150e89000000ac", "tctb_tax_main");
        if (!hasViewPermission) {
            String msg = String.format(ResManager.loadKDString("跳转失败：当前用户没有组织“%s”的纳税主体查询权限，请联系管理员。", "TaxInfoHomeBusiness_4", "taxc-tctb-business", new Object[0]), orgName);
            openTaxMainVo.setOpen(false);
            openTaxMainVo.setTipClassify("view");
            openTaxMainVo.setTipMessage(msg);
            return openTaxMainVo;
        }

        // Missing add-new rights block opening, but missing edit rights or another user's lock
        // only drop the page to VIEW with a tip, leaving open true. For example, billstatus "A"
        // with query and edit rights but a lock held by someone else gives open true, tipClassify
        // "mutex" and viewStatus VIEW.
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            boolean hasAddNewPermission = checkPermission(orgId, "47156aff000000ac", "tctb_tax_main");
            if (!hasAddNewPermission) {
                String msg = String.format(ResManager.loadKDString("跳转失败：当前用户没有组织“%s”的纳税主体新增权限，请联系管理员。", "TaxInfoHomeBusiness_5", "taxc-tctb-business", new Object[0]), orgName);
                openTaxMainVo.setOpen(false);
                openTaxMainVo.setTipClassify("addnew");
                openTaxMainVo.setTipMessage(msg);
            }
        } else if (OperationStatus.EDIT.equals(operationStatus)) {
            boolean hasEditPermission = checkPermission(orgId, "4715a0df000000ac", "tctb_tax_main");
            if (!hasEditPermission) {
                String msg = String.format(ResManager.loadKDString("当前用户没有组织“%s”的纳税主体修改权限，请联系管理员。", "TaxInfoHomeBusiness_7", "taxc-tctb-business", new Object[0]), orgName);
                openTaxMainVo.setTipMessage(msg);
                openTaxMainVo.setTipClassify("edit");
                openTaxMainVo.setViewStatus(OperationStatus.VIEW);
            } else {
                // The lock is checked only when the user may edit, because a read-only view needs
                // no lock.
                Optional<String> checkResult = checkDataMutex(pkId, "tctb_tax_main");
                if (checkResult.isPresent()) {
                    openTaxMainVo.setTipMessage(checkResult.get());
                    openTaxMainVo.setTipClassify("mutex");
                    openTaxMainVo.setViewStatus(OperationStatus.VIEW);
                }
            }
        }
        return openTaxMainVo;
    }

    /**
     * 触发后台审核任务
     *
     * @param ids
     */
    public static void doAuditJob(List<Long> ids) {
        Map<String, Object> jobParams = new HashMap<>();
        jobParams.put("ids", ids);

        JobInfo job = new JobInfo();
        // The job runs TaxInfoMainAuditTask as the current user with the ids under the "ids"
        // parameter; the random UUID gives each dispatch its own job id.
        job.setJobType(JobType.REALTIME);
        job.setName("kd.taxc.tctb.business.task.TaxInfoMainAuditTask");
        job.setTaskClassname("kd.taxc.tctb.business.task.TaxInfoMainAuditTask");
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setId(UUID.randomUUID().toString());
        job.setParams(jobParams);
        JobClient.dispatch(job);
    }

    /**
     * 根据OrgId获取版本的最大值
     *
     * @param taxTypeComboEnum
     * @return
     */
    public static Long getMaxVer(TaxTypeComboEnum taxTypeComboEnum, Long orgid){
        QFilter orgQfilter = new QFilter("org.id", QCP.equals, orgid);
        QFilter taxTypeQfilter = new QFilter("taxtype", QCP.equals, taxTypeComboEnum.getCode());
        // Sorting by ver in descending order puts the highest version first, e.g. versions 1, 2
        // and 3 give 3; an org with no record of this tax type gives 0.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(taxTypeComboEnum.getFormId(), "ver", new QFilter[]{orgQfilter,taxTypeQfilter}, "ver desc");
        return EmptyCheckUtils.isEmpty(dynamicObjects) ? 0L : dynamicObjects[0].getLong("ver");
    }

    /**
     * 根据OrgId.taxtype 获取版本信息集合
     * @param taxTypeComboEnum
     * @param orgIds
     * @return
     */
    public static Map<Long, Optional<DynamicObject>> getMaxVerMap(TaxTypeComboEnum taxTypeComboEnum,List<Long> orgIds){
        // For one org the database sorts and returns a single row. For several orgs all rows are
        // loaded and the highest ver is picked per org in memory, e.g. org 10 with vers 1 and 4
        // maps to the ver 4 record. Orgs with no rows are left out of the map instead of being
        // mapped to an empty Optional.
        if (orgIds.size() == 1) {
            QFilter orgQfilter = new QFilter("org.id", QCP.equals, orgIds.get(0));
            QFilter taxTypeQfilter = new QFilter("taxtype", QCP.equals, taxTypeComboEnum.getCode());
            DynamicObject[] verList =   BusinessDataServiceHelper.load(taxTypeComboEnum.getFormId(), taxTypeComboEnum.getFields()+",ver,org.id", new QFilter[]{orgQfilter,taxTypeQfilter},"ver desc",1);
            if(verList == null || verList.length == 0) return Collections.emptyMap();
            return Arrays.stream(verList).collect(Collectors.toMap(k -> k.getLong("org.id"), v -> Optional.of(v)));
        }
        QFilter orgQfilter = new QFilter("org.id", QCP.in, orgIds);
        QFilter taxTypeQfilter = new QFilter("taxtype", QCP.equals, taxTypeComboEnum.getCode());
        DynamicObject[] verList = BusinessDataServiceHelper.load(taxTypeComboEnum.getFormId(), taxTypeComboEnum.getFields()+",ver,org.id", new QFilter[]{orgQfilter, taxTypeQfilter},null);
        return Arrays.stream(verList).collect(Collectors.groupingBy(k -> k.getLong("org.id"), Collectors.maxBy(Comparator.comparingLong(v -> v.getLong("ver")))));
    }

    /**
     * 获取增值税变更记录的最后变更信息
     * @param mainTableIds
     * @return
     */
    public static Map<String, Optional<DynamicObject>> getLastChangeRecordMap(List<Long> mainTableIds) {
        // Works like getMaxVerMap but only for zzs change records, and keeps the newest createdate
        // per maintableid. The map keys are strings because maintableid is read with getString.
        if (mainTableIds.size() == 1) {
            QFilter orgQfilter = new QFilter("maintableid", QCP.equals, String.valueOf(mainTableIds.get(0)));
            QFilter taxTypeQfilter = new QFilter("taxtype", QCP.equals, TaxTypeComboEnum.ZZS.getCode());
            DynamicObject[] taxChangeRecordList = BusinessDataServiceHelper.load("tctb_tax_change_record", "maintableid,taxstartdate,createdate", new QFilter[]{orgQfilter, taxTypeQfilter},"createdate desc",1);
            if (taxChangeRecordList == null || taxChangeRecordList.length == 0) return Collections.emptyMap();
            return Arrays.stream(taxChangeRecordList).collect(Collectors.toMap(k -> k.getString("maintableid"), v -> Optional.of(v)));
        }
        // The ids are turned into strings so that they match the string maintableid values in the
        // filter.
        QFilter orgQfilter = new QFilter("maintableid", QCP.in, mainTableIds.stream().map(v -> String.valueOf(v)).collect(Collectors.toList()));
        QFilter taxTypeQfilter = new QFilter("taxtype", QCP.equals, TaxTypeComboEnum.ZZS.getCode());
        DynamicObject[] taxChangeRecordList = BusinessDataServiceHelper.load("tctb_tax_change_record", "maintableid,taxstartdate,createdate", new QFilter[]{orgQfilter, taxTypeQfilter},null);
        return Arrays.stream(taxChangeRecordList).collect(Collectors.groupingBy(k -> k.getString("maintableid"), Collectors.maxBy(Comparator.comparing(v -> v.getDate("createdate")))));
    }

    public static DynamicObject getTaxMainInfo(Long pkid) {
        return BusinessDataServiceHelper.loadSingle(pkid, "tctb_tax_main");
    }
}
