/*
 * A facade over the license services for the tax product. It reduces licenses when more are in use
 * than were bought, answers purchase, usage and version queries, and checks whether an app or
 * organisation is licensed. The version from TaxcLicensePurchaseService.getVersion decides the
 * path: "3.0" uses the TAXB group checks or check3, and other versions resolve a license group or
 * feature code from the app id first. Batch organisation checks are split into chunks of 500.
 */
package kd.taxc.tctb.business.taxclicense;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.ObjectUtils;

public class TaxcLicenseBusiness {
    private static final Log logger = LogFactory.getLog(TaxcLicenseBusiness.class);
    /**
     * 按当前版本作废超出购买数量的许可
     */
    public static void licenseReduce(){
        // Limits the reduction to licenses of the currently installed version.
        Set<String> vers = new HashSet<>(2);
        String ver = TaxcLicensePurchaseService.getVersion();
        vers.add(ver);
        logger.info("sys license ver:"+ver);

        licenseReduce(vers);
    }


    /**
     * 已使用许可数超出购买数量时，作废指定版本的已使用许可
     */
    public static void licenseReduce(Set<String> vers){
        // Licenses in status "B" are the ones counted as used.
        DynamicObject[] objs = loadTaxLicenseFormByStatus("B");

        int usedNumber =  objs !=null?objs.length:0;
        int totalNumber =  TaxcLicensePurchaseService.getTotalNumber(TaxcLicenseDefineService.TAXB);
        List<DynamicObject> needUpdate = new ArrayList<>(100);
        logger.info("license info: used-"+usedNumber+"  total-"+totalNumber);
        // Nothing happens when the purchased total is 0 or less, or when usage is within it.
        // Otherwise every used license of a listed version is set to "D", not only the excess:
        // with 12 used and 10 bought, all 12 of that version become "D".
        if(totalNumber > 0 && usedNumber > totalNumber){
            for(DynamicObject o : objs){
                if(vers.contains(o.getString("ver"))){
                    o.set("licensestatus","D");
                    needUpdate.add(o);
                }
            }
            if(needUpdate.size() > 0) {
                logger.info("license reduce num:"+needUpdate.size());
                // Uses update rather than save, writing only the changed records.
                SaveServiceHelper.update(needUpdate.toArray(new DynamicObject[0]));
            }
        }
    }

    public static DynamicObject[] loadTaxLicenseFormByStatus(String licensestatus){
        return TaxcLicenseDao.loadTaxLicenseFormByStatus(licensestatus);
    }

    /**
     * 获取许可组中数量
     */
    public static int getLicensePurchaseQuantity(String groupId){
        return TaxcLicensePurchaseService.getTotalNumber(groupId);
    }

    /**
     * 获取许可组使用情况
     */
    public static int getLicenseEmpowerQuantity(String groupId){
       // The group id string must parse as a Long, or NumberFormatException is thrown.
       return TaxcLicenseService.getLicenseUsedCount(Long.valueOf(groupId));
    }

    /**
     * 获取许可版本
     */
    public static String getLicenseVersion(){
        return TaxcLicensePurchaseService.getVersion();
    }

    /**
     * 校验该节点对应的特性是否购买
     */
    public static boolean isFeaturesPurchaseQuantityByNodeId(String nodeid){
        // Resolves the node to a feature code for the current version, then asks whether that
        // feature's group was purchased.
        String bm = TaxcLicenseDefineService.getTxLicenseBmByid(TaxcLicensePurchaseService.getVersion(),nodeid);
       return TaxcLicensePurchaseService.checkPurchaseGroup(bm).getHasLicense();
    }


    /**
     * 查询购买情况
     */
    public static Map<String,String> getAppPurchaseQuantity(){
        return  TaxcLicensePurchaseService.getGmLicense();
    }
    /**
     * 是否是报价版
     */
    public static boolean isQuotationMode(){
        return TaxcLicensePurchaseService.isQuotationMode(TaxcLicensePurchaseService.getVersion());
    }



    public static void syncData( String nodeId){
        TaxcLicenseDataSynService.syncData(TaxcLicensePurchaseService.getVersion(),nodeId);
    }
    public static void delDate( ){
        TaxcLicenseDataSynService.delDate();
    }

    public static DynamicObject queryTaxLicenseGroupById( Long groupid){
       return TaxcLicenseService.queryTaxLicenseGroupById( groupid);
    }

    public static DynamicObject[] queryTaxLicenseByIds( List<Long> ids){
        return TaxcLicenseService.queryTaxLicenseByIds(ids);
    }
    public static Optional<String> checkUnifiedsocialcode(DynamicObject[] coll){
        return TaxcLicenseService.checkUnifiedsocialcode(coll);
    }
    public static Optional<String> checkOnTheWay(List<Long> licenseIds){
        return TaxcLicenseService.checkOnTheWay(licenseIds);
    }
    public static Optional<String> checkLicenseEnough(Long groupId, int applyCount, int cancelCount){
        return TaxcLicenseService.checkLicenseEnough(groupId, applyCount, cancelCount);
    }
    public static Optional<String> checkLicenseEnough(Long groupId, int applyCount, int cancelCount, int usedCount) {

        return TaxcLicenseService.checkLicenseEnough(groupId, applyCount, cancelCount, usedCount);
    }

    public static LicenseCheckResult checkTxftPerformGroup(String appid) {
        String verion = TaxcLicensePurchaseService.getVersion();
        // In version "3.0" feature codes are ignored and the app goes straight to the TAXB group
        // check.
        if (verion.equals("3.0")) {
            return TaxcLicensePurchaseService.checkTAXBPerformGroup(appid);
        }
        if (TaxcLicenseDefineService.isTxLicense(appid)) {
            String bm = TaxcLicenseDefineService.getTxLicenseBmByMk(verion, appid);
            // An empty code means the app has no feature of its own.
            if("".equals(bm)){
                // 无特性编码时，按应用所属许可组校验
               if(TaxcLicenseDefineService.isLicenseByAppid(appid,verion))
               {
                  return TaxcLicensePurchaseService.checkTAXBPerformGroup(appid);
               }
                // Builds a failure naming the feature; if no name is found, the placeholder is
                // filled with an empty string.
                MultiLangEnumBridge name = TaxcLicenseDefineService.getTxLicenseNameByMk(appid);

                String str = ResManager.loadKDString("请购买%s特性许可", "TaxcLicenseBusiness_3", "taxc-tctb-business", new Object[0]);
                return new LicenseCheckResult(Boolean.FALSE, String.format(str,name!=null?name.getDescription():""));
            }


            // For apps with a feature code, the result is whether that feature was bought.
            return TaxcLicensePurchaseService.checkPurchaseGroup(bm);
        } else {
            return TaxcLicensePurchaseService.checkTAXBPerformGroup(appid);
        }
    }


    public static Map<String,Object> getTaxcLicenseInfo() {
        // "pro" holds the purchased total and the used count for one fixed license group.
        Map<String,Integer> pro = new HashMap<>(4);
        // 获取许可组38的总数和使用数量
        int total = TaxcLicensePurchaseService.getTotalNumber("38");
        int used = TaxcLicenseService.getLicenseUsedCount(Long.valueOf("38"));
        pro.put("total",total);
        pro.put("used",used);

        // 各特性是否已购买
        Map<String,Integer> advance = new HashMap<>(8);
        // Each feature is reported as 1 when purchased and 0 otherwise, under the keys of the
        // "advance" map.
        int txft = TaxcLicensePurchaseService.checkPurchaseGroup(TaxcLicenseDefineService.txLicenseEnum.TXFT.bm).getHasLicense()?1:0;
        int txcd = TaxcLicensePurchaseService.checkPurchaseGroup(TaxcLicenseDefineService.txLicenseEnum.TXCD.bm).getHasLicense()?1:0;
        int qhzdsy = TaxcLicensePurchaseService.checkPurchaseGroup(TaxcLicenseDefineService.txLicenseEnum.QHZDSY.bm).getHasLicense()?1:0;
        int tctsa = TaxcLicensePurchaseService.checkPurchaseGroup(TaxcLicenseDefineService.txLicenseEnum.TCTSA.bm).getHasLicense()?1:0;
        int tam = TaxcLicensePurchaseService.checkPurchaseGroup(TaxcLicenseDefineService.txLicenseEnum.TAM.bm).getHasLicense()?1:0;
        advance.put("txft",txft);
        advance.put("txcd",txcd);
        advance.put("qhzdsy",qhzdsy);
        advance.put("tctsa",tctsa);
        advance.put("tam",tam);

        Map<String,Object> licenseInfo = new HashMap<>(4);
        licenseInfo.put("pro",pro);
        licenseInfo.put("advance",advance);
        return licenseInfo;
    }


    /**
     * 根据功能码查对应许可状态的组织
     * @param appid 功能码
     * @param licensestatus 许可状态
     */
    public static List<Long> getOrgByAppId(String  appid , String licensestatus){
        String ver = getLicenseVersion();
        String group = TaxcLicenseDefineService.getLicenseByAppid(appid, ver);
        List<Long> orgids = new ArrayList<>();

        // A null or empty group gives an empty list, with no query.
        if(null != group && !"".equals(group)){
            DynamicObject[] dynamicObjects = TaxcLicenseService.getLicenseOrgIdByGroupAndstatus(Long.valueOf(group), licensestatus);

            for (DynamicObject v : dynamicObjects) {
                // Reads the organisation id from the reference field "orgid" of each license row.
                orgids.add(Long.valueOf(v.getDynamicObject("orgid").getLong("id")));
            }
        }
        return  orgids;
    }

    public static Map<String,Object> check(Object orgid,String appid){
        String ver = getLicenseVersion();
        // Version "3.0" checks without a group; other versions first resolve the app's group for
        // that version.
        if(ver.equals("3.0")){
            return TaxcLicenseCheckService.check3(orgid,appid,"3.0");
        }else {
            String group = TaxcLicenseDefineService.getLicenseByAppid(appid, ver);
            return TaxcLicenseCheckService.check(orgid,appid,ver,group);
        }
    }

    public static Map<Long,Boolean> checkBatch(List<Long> orgids,String appid){
        Map<Long, Boolean> map =  new HashMap<>();
        // A null or empty list returns an empty map with no service calls.
        if(ObjectUtils.isEmpty(orgids)){
            return map;
        }
        // Splits the ids into chunks of 500: 1200 ids make three calls of 500, 500 and 200. The
        // results are merged, and a repeated id keeps the value from its last chunk.
        List<List<Long>> partition = Lists.partition(orgids, 500);
        partition.forEach(org -> {
            map.putAll(checkLicenseBatch(org,appid));
        });
       return map;
    }

    private static Map<Long,Boolean> checkLicenseBatch(List<Long> orgids,String appid){
        // The version is read again for every chunk.
        String ver = getLicenseVersion();
        if(ver.equals("3.0")){
            return TaxcLicenseCheckService.check3Batch(orgids,appid,"3.0");
        }else {
            String group = TaxcLicenseDefineService.getLicenseByAppid(appid, ver);
            return TaxcLicenseCheckService.checkBatch(orgids,appid,ver,group);
        }
    }

}
