/*
 * Takes a queue message holding an org id and verification record ids, and applies those records
 * to the org's tax main card (tctb_tax_main) for the CHN taxation system. onMessage loads the tax
 * main and the current verification records, groups the records by zsxm number, and for each group
 * whose mapped tax type has a card row it calls one convertDataFor method by reflection. Each
 * convert method enables the card row, edits the tax main's entry rows in memory and sets
 * updatestatus and comparestatus on the records. onMessage then saves the records, the tax main
 * and a tax version in one transaction and acks the message. On any failure the transaction rolls
 * back, the message is discarded, and every loaded record is saved again with status fail.
 */
package kd.taxc.tctb.business.mq.consumer.taxinfo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.common.json.JsonUtil;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.tctb.business.enums.YHSDeclareTypeEnum;
import kd.taxc.tctb.business.enums.szyh.CovertMethodEnums;
import kd.taxc.tctb.business.enums.szyh.FjsfPlaceMappingenum;
import kd.taxc.tctb.business.enums.szyh.TaxTypeAsZspmEnums;
import kd.taxc.tctb.business.enums.szyh.VerificationDiffEnums;
import kd.taxc.tctb.business.enums.szyh.VerificationTaxTypeEnums;
import kd.taxc.tctb.business.taxmain.util.TaxVersionUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 根据校验信息更新税种卡片信息的消费者
 */
public class TaxtypeCardConvertConsumer implements MessageConsumer {

    public static final Log logger = LogFactory.getLog(TaxtypeCardConvertConsumer.class);
    private static final String TAX_MAIN = "tctb_tax_main";
    /**
     * Field on verification records that receives the outcome; this class writes fail, updated or
     * without into it, or copies a merged record's value.
     */
    private static final String UPDATESTATUS = "updatestatus";
    private static final String FAIL = "fail";
    /**
     * Value of comparestatus that marks a record as differing from the card; in the zzs, qysds and
     * fjsf conversions only such records are set to updated.
     */
    private static final String DIFF = "diff";
    private static final String UPDATED = "updated";
    /**
     * Written to comparestatus together with updatestatus without when no current tax rate or zspm
     * entry exists for a record's item.
     */
    private static final String NODATA = "nodata";
    private static final String WITHOUT = "without";
    private static final String COMPARESTATUS = "comparestatus";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        // The payload is a JSON object. Without an orgId key nothing further happens in this
        // method.
        String data = (String) message;
        logger.info("TaxtypeCardConvertConsumer message:" + data);
        Map<String, Object> dataMap = JsonUtil.fromJson(data, Map.class);
        if(dataMap.containsKey("orgId")) {
            String orgId = (String) dataMap.get("orgId");
            // Only the org's tax main for the CHN taxation system is used, and this first load
            // fetches just its id.
            QFilter qfilter = new QFilter("orgid", "=", Long.valueOf(orgId)).and(new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId()));
            DynamicObject taxOrgMain = BusinessDataServiceHelper.loadSingle(TAX_MAIN, "id", new QFilter[]{qfilter});
            if(taxOrgMain != null){
                // Reloads by id to get the full object with its entry collections, which the
                // convert methods edit and which is saved later as a whole.
                DynamicObject taxMain = BusinessDataServiceHelper.loadSingle(taxOrgMain.getLong("id"), TAX_MAIN);
                Map<String, List<DynamicObject>> taxTypeCardMap = getTaxTypeCard(taxMain);
                // pkIds are the verification record ids. The query keeps only those with infotype
                // 0, levytype zxsb and an expiry date no earlier than now, so expired records are
                // neither converted nor given a status.
                List<Long> ids = (List<Long>)dataMap.get("pkIds");
                DynamicObject[] verifyObjs = BusinessDataServiceHelper.load("tctb_taxtype_verify", MetadataUtil.getAllSubFieldString("tctb_taxtype_verify"), new QFilter[]{new QFilter("id", "in", ids).and("infotype", "=", "0")
                        .and("levytype", "=", "zxsb").and("expirydate", ">=", new Date())});
                // This is null when the tax main has no category entries. Every record is then
                // marked as having no card and saved, and the message is acked.
                if (taxTypeCardMap == null) {
                    logger.info(String.format("数据比对异常，未查询到税种卡片信息ID：%s", data));
                    if (verifyObjs != null && verifyObjs.length > 0) {
                        Arrays.stream(verifyObjs).forEach(row -> row.set(UPDATESTATUS, WITHOUT));
                    }
                    SaveServiceHelper.save(verifyObjs);
                    messageAcker.ack(messageId);
                    return;
                }
                // Set in the catch so that the fail status can be written after the transaction
                // handle has closed.
                boolean fail = false; // 异常标记
                // The status changes, the tax main edits and the version commit together;
                // markRollback in the catch undoes all three.
                try (TXHandle handle = TX.required()){
                    try {
                        // 处理查询结果
                        // 更新税种卡片数据源
                        StringBuilder taxtypeChange = new StringBuilder();
                        if (verifyObjs != null && verifyObjs.length > 0) {
                            // groupingBy only builds non-empty groups, so each convert method gets
                            // at least one record, and all of its records share one zsxm number.
                            Map<String, List<DynamicObject>> collect = Arrays.stream(verifyObjs)
                                    .collect(Collectors.groupingBy(item -> item.getDynamicObject("zsxm").getString("number")));
                            for (Map.Entry<String, List<DynamicObject>> map : collect.entrySet()) {
                                // 根据不同的税种调用不同的处理方法
                                if (taxTypeCardMap.containsKey(VerificationTaxTypeEnums.getTypeByNumber(map.getKey()))) {
                                    // Builds a comma-separated list of the touched tax types for
                                    // the version record. A type is appended only if its code is
                                    // not already found in the text, so types A, then B, then A
                                    // again give A,B.
                                    if (EmptyCheckUtils.isEmpty(taxtypeChange)) {
                                        taxtypeChange.append(VerificationTaxTypeEnums.getTypeByNumber(map.getKey()));
                                    } else if (taxtypeChange.toString().indexOf(VerificationTaxTypeEnums.getTypeByNumber(map.getKey())) < 0) {
                                        taxtypeChange.append(',').append(VerificationTaxTypeEnums.getTypeByNumber(map.getKey()));
                                    }
                                    // The name comes from CovertMethodEnums for the tax type and
                                    // must match a method declared on this class with parameters
                                    // (List, DynamicObject, String, String), such as
                                    // convertDataForZzs. A name with no such method, or an
                                    // exception thrown inside the call, reaches the Throwable
                                    // catch and rolls back the whole message.
                                    Method method = getClass().getDeclaredMethod(CovertMethodEnums.getMethodNameByKey(VerificationTaxTypeEnums.getTypeByNumber(map.getKey())),
                                            List.class, DynamicObject.class, String.class, String.class);
                                    // Passes the group's records, the shared tax main, the org id
                                    // and the zsxm number; the convert methods map that number
                                    // back to the tax type to find their card row.
                                    method.invoke(this, map.getValue(), taxMain, orgId, map.getKey());
                                }
                            }
                        }
                        // Saves the statuses that the convert methods set. The tax main is saved
                        // next with its edited card rows and entry rows.
                        SaveServiceHelper.save(verifyObjs);
                        SaveServiceHelper.save(new DynamicObject[]{taxMain});
                        // 保存税种变更版本
                        TaxVersionUtil.saveTsateTaxLastVersion(taxtypeChange.toString(), taxMain.getLong("id"));
                        messageAcker.ack(messageId);
                    }catch(Throwable throwable){
                        handle.markRollback();
                        fail = true;
                        logger.error("TaxtypeCardCompareConsumer execute error", throwable);
                        // The message is discarded, not acked, after the rollback has been marked.
                        messageAcker.discard(messageId);
                    }
                }
                // Runs after the transaction handle has closed, so the fail status is saved apart
                // from the rolled-back work. It replaces whatever status the convert methods had
                // set in memory.
                if (fail && verifyObjs != null && verifyObjs.length > 0) {
                    Arrays.stream(verifyObjs).forEach(row -> row.set(UPDATESTATUS, FAIL));
                    SaveServiceHelper.save(verifyObjs);
                }
            } else {
                // No tax main for the org: there is no card to convert, so the message is acked.
                messageAcker.ack(messageId);
            }
        }
    }

    //增值税
    public void convertDataForZzs(List<DynamicObject> data, DynamicObject taxMain, String orgId, String key) {
        // Takes the first card row for the tax type mapped from key, and changes nothing if there
        // is none. An enable value of 0 becomes 1. Only records whose comparestatus is diff are
        // set to updated; the rest keep their status.
        DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
        if (CollectionUtils.isNotEmpty(categoryentryentity)) {
            Map<String, List<DynamicObject>> cardMap = categoryentryentity.stream().collect(Collectors.groupingBy(item -> item.getString("taxtype")));
            List<DynamicObject> cards = cardMap.get(VerificationTaxTypeEnums.getTypeByNumber(key));
            if (CollectionUtils.isNotEmpty(cards)) {
                DynamicObject card = cards.get(0);
                if ("0".equals(card.getString("enable"))) {
                    card.set("enable", "1");
                }
                for (DynamicObject obj : data) {
                    if (DIFF.equals(obj.getString(COMPARESTATUS))) {
                        obj.set(UPDATESTATUS, UPDATED);
                    }
                }
            }
        }
    }

    // 企业所得税
    public void convertDataForQysds(List<DynamicObject> data, DynamicObject taxMain, String orgId, String key) {
        // Uses the same card lookup and enabling as the zzs conversion.
        DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
        if (CollectionUtils.isNotEmpty(categoryentryentity)) {
            Map<String, List<DynamicObject>> cardMap = categoryentryentity.stream().collect(Collectors.groupingBy(item -> item.getString("taxtype")));
            List<DynamicObject> cards = cardMap.get(VerificationTaxTypeEnums.getTypeByNumber(key));
            if (CollectionUtils.isNotEmpty(cards)) {
                DynamicObject card = cards.get(0);
                if ("0".equals(card.getString("enable"))) {
                    card.set("enable", "1");
                }
                String deadline = card.getString("deadline"); // 缴纳期限
                // The deadline comes from the first record only. taxlimit month, season or single
                // maps to aysb, ajsb or acsb, and any other value gives an empty string, which is
                // written if it differs from the card. For example, taxlimit season on a card
                // holding aysb sets ajsb.
                DynamicObject obj = data.get(0);
                if (!StringUtils.equals(deadline, getDeadline(obj.getString("taxlimit")))) {
                    card.set("deadline", getDeadline(obj.getString("taxlimit")));
                }
                for (DynamicObject o : data) {
                    if (DIFF.equals(o.getString(COMPARESTATUS))) {
                        o.set(UPDATESTATUS, UPDATED);
                    }
                }
            }
        }
    }

    // 附加税费
    public void convertDataForFjsf(List<DynamicObject> data, DynamicObject taxMain, String orgId, String key) {
        // Uses the same card lookup and enabling. Each record then adjusts the one card row by its
        // zsxm number, and each call holds only one zsxm number because onMessage groups by it.
        DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
        if (CollectionUtils.isNotEmpty(categoryentryentity)) {
            Map<String, List<DynamicObject>> cardMap = categoryentryentity.stream().collect(Collectors.groupingBy(item -> item.getString("taxtype")));
            List<DynamicObject> cards = cardMap.get(VerificationTaxTypeEnums.getTypeByNumber(key));
            if (CollectionUtils.isNotEmpty(cards)) {
                DynamicObject card = cards.get(0);
                if ("0".equals(card.getString("enable"))) {
                    card.set("enable", "1");
                }
                for (DynamicObject obj : data) {
                    String zsxm = obj.getDynamicObject("zsxm").getString("number");
                    // For 006 a cswhjssenable of 4 becomes 1, and orgplace is reset to the place
                    // FjsfPlaceMappingenum gives for the record's zspm number. When several
                    // records are in the group, the last record's place is the one kept.
                    if ("006".equals(zsxm)) {
                        if ("4".equals(card.getString("cswhjssenable"))) {
                            card.set("cswhjssenable", "1");
                        }
                        String zspm = obj.getDynamicObject("zspm").getString("number");
                        String orgplace = card.getString("orgplace"); // 申报地点
                        if (!StringUtils.equals(orgplace, FjsfPlaceMappingenum.getOrgplaceByzspm(zspm))) {
                            card.set("orgplace", FjsfPlaceMappingenum.getOrgplaceByzspm(zspm));
                        }
                        if (DIFF.equals(obj.getString(COMPARESTATUS))) {
                            obj.set(UPDATESTATUS, UPDATED);
                        }
                    } else if ("019".equals(zsxm)) { // 教育费附加
                        // For 019 a jyffjenable of 5 becomes 2, and for 020 below a dfjyffjenable
                        // of 6 becomes 3. Records with any other zsxm number are left unchanged
                        // and keep their status.
                        if ("5".equals(card.getString("jyffjenable"))) {
                            card.set("jyffjenable", "2");
                        }
                        if (DIFF.equals(obj.getString(COMPARESTATUS))) {
                            obj.set(UPDATESTATUS, UPDATED);
                        }
                    } else if("020".equals(zsxm)){ // 地方教育附加税
                        if ("6".equals(card.getString("dfjyffjenable"))) {
                            card.set("dfjyffjenable", "3");
                        }
                        if (DIFF.equals(obj.getString(COMPARESTATUS))) {
                            obj.set(UPDATESTATUS, UPDATED);
                        }
                    }


                }
            }
        }
    }
    //印花税
    public void convertDataForYhs(List<DynamicObject> verifyData, DynamicObject taxMain, String orgId, String key) {
        // Matches the yhsentity rows to the records by tax item name after merging records that
        // share a name. New rows are created only for names that have a tax rate valid now.
        DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
        if (CollectionUtils.isNotEmpty(categoryentryentity)) {
            Map<String, List<DynamicObject>> cardMap = categoryentryentity.stream().collect(Collectors.groupingBy(item -> item.getString("taxtype")));
            List<DynamicObject> cards = cardMap.get(VerificationTaxTypeEnums.getTypeByNumber(key));
            if (CollectionUtils.isNotEmpty(cards)) {
                DynamicObject card = cards.get(0);
                if ("0".equals(card.getString("enable"))) {
                    card.set("enable", "1");
                }
                DynamicObjectCollection taxMainYhsEntity = getTaxTypeEntity(taxMain, "yhsentity");
                // Loads tax rate sheets whose validity covers now, an open end date counting as
                // valid. Their entry rows are indexed by subname, and a later row with the same
                // subname replaces an earlier one.
                DynamicObject[] tcsdTaxrates = BusinessDataServiceHelper.load("tpo_tcsd_taxrate",
                        "id,entryentity,entryentity.subname,startdate,enddate", new QFilter[]{new QFilter("startdate", "<=",new Date())
                                .and(new QFilter("enddate", ">=",new Date()).or(QFilter.isNull("enddate")))});
                Map<String, DynamicObject> taxCategoryNameObjMap = new HashMap<>();
                for (DynamicObject tcsdTaxrate : tcsdTaxrates) {
                    DynamicObjectCollection entryentity = tcsdTaxrate.getDynamicObjectCollection("entryentity");
                    if (CollectionUtils.isNotEmpty(entryentity)) {
                        for (DynamicObject obj : entryentity) {
                            taxCategoryNameObjMap.put(obj.getString("subname"), obj);
                        }
                    }
                }
                // Records are grouped by zspm name, and that name is matched against the tax-rate
                // subname and against the name of the card row's tax rate. A record without a zspm
                // falls under "", which matches neither, so it adds no row.
                Map<String, List<DynamicObject>> verifyZspmCollect = verifyData.stream().collect(Collectors.groupingBy(item -> TaxTypeAsZspmEnums.getZspmNameByDynamicObject(item)));
                Map<String, List<DynamicObject>> oldDataMap = new HashMap<>();
                // Merges every group of several records into one record and keeps the originals in
                // oldDataMap, so after this call every group holds exactly one record.
                dealYhsMerageData(verifyZspmCollect,oldDataMap);
                if(taxMainYhsEntity == null || taxMainYhsEntity.isEmpty()) {
                    // This branch walks the merged records, so each zspm name with a known tax
                    // rate adds one card row.
                    for(DynamicObject sjObj : verifyZspmCollect.values().stream().flatMap(List::stream).collect(Collectors.toList())){
                        String zspmKey = TaxTypeAsZspmEnums.getZspmNameByDynamicObject(sjObj);
                        if(!taxCategoryNameObjMap.containsKey(zspmKey)){
                            sjObj.set(UPDATESTATUS, WITHOUT);
                            sjObj.set(COMPARESTATUS,NODATA);
                            continue;
                        }
                        // When yhsentity is null, records that have a known rate get no row and
                        // keep their loaded status.
                        if (taxMainYhsEntity != null) {
                            DynamicObject entryObject = taxMainYhsEntity.addNew();
                            entryObject.set("taxrate", taxCategoryNameObjMap.get(zspmKey));
                            entryObject.set("period", sjObj.get("taxlimit"));
                            entryObject.set("effectivedate", sjObj.getDate("effectivedate"));
                            entryObject.set("expirydate", sjObj.getDate("expirydate"));
                            entryObject.set("isverify",Boolean.FALSE);
                            entryObject.set("declaretype", YHSDeclareTypeEnum.getYHSDelaretype(sjObj.getString("taxlimit")));
                            sjObj.set(UPDATESTATUS, UPDATED);
                        }
                    }
                }
                else {
                    // Existing rows without a tax rate are left out of the matching and are never
                    // edited.
                    Map<String, List<DynamicObject>> taxMainYhsZspmCollect = taxMainYhsEntity.stream().
                            filter(row -> EmptyCheckUtils.isNotEmpty(row.getDynamicObject("taxrate")))
                            .collect(Collectors.groupingBy(item -> item.getDynamicObject("taxrate").getString("name")));
                    for(Map.Entry<String, List<DynamicObject>> verifyZspmMapEntry : verifyZspmCollect.entrySet()){
                        String zspmKey = verifyZspmMapEntry.getKey();
                        if(taxMainYhsZspmCollect.containsKey(zspmKey)){
                            // After the merge each group has one record, so the fail branch is
                            // taken only when two or more existing rows share the name and none of
                            // them can be picked.
                            if(taxMainYhsZspmCollect.get(zspmKey).size() == 1 && verifyZspmMapEntry.getValue().size() == 1){
                                DynamicObject verifyZspmData = verifyZspmMapEntry.getValue().get(0);
                                DynamicObject taxMainYhsObj = taxMainYhsZspmCollect.get(zspmKey).get(0);
                                // Overwrites the matched row's period, rate, dates and declare
                                // type from the record. isverify is not touched here, while newly
                                // added rows get false.
                                taxMainYhsObj.set("period",verifyZspmData.getString("taxlimit"));
                                taxMainYhsObj.set("taxrate",taxCategoryNameObjMap.get(zspmKey));
                                taxMainYhsObj.set("effectivedate",verifyZspmData.getDate("effectivedate"));
                                taxMainYhsObj.set("expirydate",verifyZspmData.getDate("expirydate"));
                                taxMainYhsObj.set("declaretype",YHSDeclareTypeEnum.getYHSDelaretype(verifyZspmData.getString("taxlimit")));
                                verifyZspmData.set(UPDATESTATUS, UPDATED);
                            }
                            else{
                                for(DynamicObject obj : verifyZspmMapEntry.getValue()){
                                    obj.set(UPDATESTATUS, FAIL);
                                }
                            }
                        }
                        else{
                            // No existing row has this name, so each record adds one row, but only
                            // when a current rate has this name; otherwise the record is marked
                            // without and nodata.
                            List<DynamicObject> sjObjs = verifyZspmMapEntry.getValue();
                            for(DynamicObject sjObj : sjObjs){
                                if(!taxCategoryNameObjMap.containsKey(zspmKey)){
                                    sjObj.set(UPDATESTATUS, WITHOUT);
                                    sjObj.set(COMPARESTATUS,NODATA);
                                    continue;
                                }
                                DynamicObject entryObject = taxMainYhsEntity.addNew();
                                entryObject.set("taxrate", taxCategoryNameObjMap.get(zspmKey));
                                entryObject.set("period", sjObj.get("taxlimit"));
                                entryObject.set("effectivedate", sjObj.getDate("effectivedate"));
                                entryObject.set("expirydate", sjObj.getDate("expirydate"));
                                entryObject.set("isverify",Boolean.FALSE);
                                entryObject.set("declaretype", YHSDeclareTypeEnum.getYHSDelaretype(sjObj.getString("taxlimit")));
                                sjObj.set(UPDATESTATUS, UPDATED);
                            }
                        }
                    }
                }
                // onMessage saves only the loaded records, and each merged record is a clone made
                // by copyData, so its statuses are copied back onto every original record of the
                // same name. For example, two merged records matched to one row both end up
                // updated.
                for(Map.Entry<String,List<DynamicObject>> entry : verifyZspmCollect.entrySet()){
                    if(oldDataMap.containsKey(entry.getKey())){
                        List<DynamicObject> oldData = oldDataMap.get(entry.getKey());
                        DynamicObject mergeData = entry.getValue().get(0);
                        for(DynamicObject oldDatum : oldData){
                            oldDatum.set(UPDATESTATUS,mergeData.get(UPDATESTATUS));
                            oldDatum.set(COMPARESTATUS,mergeData.get(COMPARESTATUS));
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces each group of two or more records with one merged record: a copy of the first
     * record, given the earliest effectivedate and the latest expirydate in the group. The
     * originals go into oldDataMap under the same key, and groups of zero or one record stay as
     * they are. Only keys already in the map get new values.
     */
    private void dealYhsMerageData(Map<String, List<DynamicObject>> sjZspmcollect,Map<String, List<DynamicObject>> oldDataMap) {
        for(Map.Entry<String, List<DynamicObject>> sjZspmEntry : sjZspmcollect.entrySet()) {
            List<DynamicObject> sjZspmList = sjZspmEntry.getValue();
            if(CollectionUtils.isEmpty(sjZspmList) || sjZspmList.size() == 1){
                continue;
            }
            oldDataMap.put(sjZspmEntry.getKey(),sjZspmEntry.getValue());
            Date mergeEffectiveDate = null,mergeExpiryDate = null;
            // This placeholder is always replaced by the copy of the first record, since the list
            // holds at least two records.
            DynamicObject mergeObject = BusinessDataServiceHelper.newDynamicObject("tsate_taxtype_verify");
            boolean notCopy = true;
            for(DynamicObject sjZspm : sjZspmList){
                Date effectiveDate = sjZspm.getDate("effectivedate");
                Date expiryDate = sjZspm.getDate("expirydate");
                // For example, records spanning days 1 to 10 and 5 to 20 merge into one record
                // spanning days 1 to 20.
                if(mergeEffectiveDate == null || effectiveDate.before(mergeEffectiveDate)){
                    mergeEffectiveDate = effectiveDate;
                }
                if(mergeExpiryDate == null || !expiryDate.before(mergeExpiryDate)) {
                    mergeExpiryDate = expiryDate;
                }
                if(notCopy) {
                    mergeObject = copyData(sjZspm);
                    notCopy = false;
                }
            }
            mergeObject.set("effectivedate",mergeEffectiveDate);
            mergeObject.set("expirydate",mergeExpiryDate);
            sjZspmcollect.put(sjZspmEntry.getKey(), Collections.singletonList(mergeObject));
        }
    }

    //其他税费
    public void convertDataForQtsf(List<DynamicObject> data, DynamicObject taxMain, String orgId, String key) {
        // Uses the same card lookup and enabling. qtsfentity rows are matched to records by the
        // zspm id held in collectrate, and a new row is added only for a zspm id found in the
        // cached tpo_zspm data.
        DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
        if (CollectionUtils.isNotEmpty(categoryentryentity)) {
            Map<String, List<DynamicObject>> cardMap = categoryentryentity.stream().collect(Collectors.groupingBy(item -> item.getString("taxtype")));
            List<DynamicObject> cards = cardMap.get(VerificationTaxTypeEnums.getTypeByNumber(key));
            if (CollectionUtils.isNotEmpty(cards)) {
                DynamicObject card = cards.get(0);
                if ("0".equals(card.getString("enable"))) {
                    card.set("enable", "1");
                }
                DynamicObjectCollection qtsfEntity = getTaxTypeEntity(taxMain, "qtsfentity");
                // Loads every tpo_zspm entry from cache and re-keys it by its id as a string, to
                // compare with getZspmIdByDynamicObject.
                Map<Object, DynamicObject> zspmMap = BusinessDataServiceHelper.loadFromCache("tpo_zspm",
                        "id,name,number", null);
                Map<String, DynamicObject> map = new HashMap<>();
                if (ObjectUtils.isNotEmpty(zspmMap)) {
                    for (Map.Entry<Object, DynamicObject> entry : zspmMap.entrySet()) {
                        map.put(entry.getValue().getString("id"), entry.getValue());
                    }
                }
                // Records are not merged here, so two records with the same zspm id never match a
                // single existing row, and both are set to fail.
                Map<String, List<DynamicObject>> sjZsxmcollect = data.stream().collect(Collectors.groupingBy(item ->TaxTypeAsZspmEnums.getZspmIdByDynamicObject(item)));
                if (CollectionUtils.isNotEmpty(qtsfEntity)) {
                    Map<String, List<DynamicObject>> qtsfZspmCollect = qtsfEntity.stream()
                            .filter(row -> EmptyCheckUtils.isNotEmpty(row.getDynamicObject("collectrate")))
                            .collect(Collectors.groupingBy(item -> item.getDynamicObject("collectrate").getString("id")));
                    for (Map.Entry<String, List<DynamicObject>> sjMap : sjZsxmcollect.entrySet()) {
                        String zspmKey = sjMap.getKey();
                        if (qtsfZspmCollect.containsKey(zspmKey)) {
                            if (qtsfZspmCollect.get(zspmKey).size() == 1 && sjMap.getValue().size() == 1) {
                                DynamicObject sjObj = sjMap.getValue().get(0);
                                DynamicObject qtsfObj = qtsfZspmCollect.get(zspmKey).get(0);
                                // taxlimit is turned into the card's period value through
                                // VerificationDiffEnums, and the record's taxrate string becomes
                                // the row's amountrate.
                                qtsfObj.set("taxperiod", VerificationDiffEnums.getTaxMainValueByZlValue(sjObj.getString("taxlimit")));
                                qtsfObj.set("amountrate", sjObj.getString("taxrate"));
                                qtsfObj.set("effectivestart", sjObj.getDate("effectivedate"));
                                qtsfObj.set("effectiveend", sjObj.getDate("expirydate"));
                                sjObj.set(UPDATESTATUS, UPDATED);
                            } else {
                                for (DynamicObject obj : sjMap.getValue()) {
                                    obj.set(UPDATESTATUS, FAIL);
                                }
                            }
                        } else {
                            List<DynamicObject> sjObjs = sjMap.getValue();
                            for (DynamicObject sjObj : sjObjs) {
                                String zspmId = TaxTypeAsZspmEnums.getZspmIdByDynamicObject(sjObj);
                                if (!map.containsKey(zspmId)) {
                                    sjObj.set(UPDATESTATUS, WITHOUT);
                                    sjObj.set(COMPARESTATUS, NODATA);
                                    continue;
                                }
                                DynamicObject entryObject = qtsfEntity.addNew();
                                entryObject.set("collectrate", map.get(zspmId));
                                entryObject.set("taxperiod", VerificationDiffEnums.getTaxMainValueByZlValue(sjObj.getString("taxlimit")));
                                entryObject.set("amountrate", sjObj.getString("taxrate"));
                                entryObject.set("effectivestart", sjObj.getDate("effectivedate"));
                                entryObject.set("effectiveend", sjObj.getDate("expirydate"));
                                sjObj.set(UPDATESTATUS, UPDATED);
                            }
                        }
                    }
                } else {
                    // With no existing rows, every record that has a known zspm id adds its own
                    // row, even when several records share that id.
                    for (DynamicObject sjObj : data) {
                        String zspmKey = TaxTypeAsZspmEnums.getZspmIdByDynamicObject(sjObj);
                        if (!map.containsKey(zspmKey)) {
                            sjObj.set(UPDATESTATUS, WITHOUT);
                            sjObj.set(COMPARESTATUS, NODATA);
                            continue;
                        }
                        DynamicObject entryObject = qtsfEntity.addNew();
                        entryObject.set("collectrate", map.get(zspmKey));
                        entryObject.set("taxperiod", VerificationDiffEnums.getTaxMainValueByZlValue(sjObj.getString("taxlimit")));
                        entryObject.set("amountrate", sjObj.getString("taxrate"));
                        entryObject.set("effectivestart", sjObj.getDate("effectivedate"));
                        entryObject.set("effectiveend", sjObj.getDate("expirydate"));
                        sjObj.set(UPDATESTATUS, UPDATED);
                    }
                }
            }
        }
    }


    /**
     * Groups the category entries by taxtype, and onMessage only checks the keys. Null means there
     * is no tax main or no category entries, which sends every record to without.
     */
    private static Map<String, List<DynamicObject>> getTaxTypeCard(DynamicObject taxMain) {
        if (taxMain != null) {
            DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
            if (CollectionUtils.isNotEmpty(categoryentryentity)) {
                return categoryentryentity.stream().collect(Collectors.groupingBy(item -> item.getString("taxtype")));
            }
        }
        return null;
    }

    /**
     * Returns null only when taxMain is null.
     */
    private static DynamicObjectCollection getTaxTypeEntity(DynamicObject taxMain, String entityField) {
        if (taxMain != null) {
            return taxMain.getDynamicObjectCollection(entityField);
        }
        return null;
    }

    /**
     * Returns an empty string for null or for any taxlimit not listed.
     */
    private static String getDeadline(String taxlimit) {
        if ("month".equals(taxlimit)) { //按月
            return "aysb";
        } else if ("season".equals(taxlimit)) { // 按季
            return "ajsb";
        } else if ("single".equals(taxlimit)) { // 按次
            return "acsb";
        }
        return "";
    }

    // 复制数据对象（不复制主键）
    public static DynamicObject copyData(DynamicObject declare) {
        // Null input gives null. dealYhsMerageData always passes a record taken from a non-empty
        // list.
        if (declare == null) {
            return null;
        }
        CloneUtils cloneUtils = new CloneUtils(false, false);
        return (DynamicObject) cloneUtils.clone(declare);
    }

}
