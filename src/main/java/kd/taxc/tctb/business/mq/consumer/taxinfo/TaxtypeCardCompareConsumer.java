/*
 * Compares an organization's tax verification records with its tax-type card master and stamps
 * each record with a compare status and an update status. onMessage reads orgId and pkIds from a
 * JSON message, loads the org's card entries grouped by tax type, and loads the matching
 * verification records. It groups the records by collection item number and calls a
 * compareDataFor… method for each group by reflection. Those methods change only the two status
 * fields, and onMessage saves the records in one transaction. When the isAuto flag is set it also
 * passes the ids of records marked diff to a convert service; any failure rolls back, discards the
 * message and resaves every loaded record as fail/undo.
 */
package kd.taxc.tctb.business.mq.consumer.taxinfo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.common.json.JsonUtil;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.tctb.business.enums.YHSDeclareTypeEnum;
import kd.taxc.tctb.business.enums.szyh.CompareMethodEnums;
import kd.taxc.tctb.business.enums.szyh.FjsfPlaceMappingenum;
import kd.taxc.tctb.business.enums.szyh.TaxTypeAsZspmEnums;
import kd.taxc.tctb.business.enums.szyh.VerificationDiffEnums;
import kd.taxc.tctb.business.enums.szyh.VerificationTaxTypeEnums;

import org.apache.commons.lang3.StringUtils;

/**
 * onMessage looks up the compareDataFor… methods by name with the parameter types (List,
 * DynamicObject, String), so a method's name and signature must match what CompareMethodEnums
 * returns, or the lookup throws and the whole batch takes the failure path.
 */
public class TaxtypeCardCompareConsumer implements MessageConsumer {
    public static final Log logger = LogFactory.getLog(TaxtypeCardCompareConsumer.class);
    /**
     * Card master entity, queried by both getTaxTypeCard and getTaxTypeEntity.
     */
    private static final String TAX_MAIN = "tctb_tax_main";
    /**
     * 对比状态：无数据
     */
    private static final String NODATA = "nodata";
    /**
     * 更新状态：无需更新
     */
    private static final String WITHOUT = "without";
    /**
     * 对比状态字段
     */
    private static final String COMPARESTATUS = "comparestatus";
    /**
     * 更新状态字段
     */
    private static final String UPDATESTATUS = "updatestatus";
    /**
     * 对比状态：存在差异
     */
    private static final String DIFF = "diff";
    /**
     * 更新状态：待更新
     */
    private static final String UNDO = "undo";
    /**
     * 对比状态：无差异
     */
    private static final String SAME = "same";
    /**
     * 对比状态：比对失败
     */
    private static final String FAIL = "fail";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // The payload must be a String; any other type throws out of onMessage before any ack or
        // discard is reached.
        String data = (String) message;
        logger.info("TaxtypeCardCompareConsumer message:" + data);
        Map<String, Object> dataMap = JsonUtil.fromJson(data, Map.class);
        // A message that lacks either key is neither acked nor discarded, and nothing is loaded or
        // saved for it.
        if (dataMap.containsKey("orgId") && dataMap.containsKey("pkIds")) {
            // 核验数据组织id
            String orgId = (String) dataMap.get("orgId");
            //税种数据
            Map<String, List<DynamicObject>> taxTypeCardMap = getTaxTypeCard(Long.valueOf(orgId));
            //企业信息库-核验数据
            List<Long> ids = (List<Long>)dataMap.get("pkIds");
            // Only ids that also have infotype "0", levytype "zxsb" and an expiry date no earlier
            // than now are loaded. Ids that fail these conditions are left out, so they receive no
            // status.
            DynamicObject[] verifyObjs = BusinessDataServiceHelper.load("tctb_taxtype_verify", MetadataUtil.getAllSubFieldString("tctb_taxtype_verify"), new QFilter[]{
                    new QFilter("id", "in", ids).and("infotype", "=", "0").and("levytype", "=", "zxsb").and("expirydate", ">=", new Date())
            });
            // A null result means either there is no main record for the org or it has no category
            // entries. The loaded records are saved as nodata/without outside any transaction, and
            // the message is acked.
            if (taxTypeCardMap == null) {
                logger.info(String.format("\u6570\u636e\u6bd4\u5bf9\u5f02\u5e38\uff0c\u672a\u67e5\u8be2\u5230\u7a0e\u79cd\u5361\u7247\u4fe1\u606fID\uff1a%s", data));
                if (verifyObjs != null && verifyObjs.length > 0) {
                    Arrays.stream(verifyObjs).forEach(item -> {
                        item.set(COMPARESTATUS, NODATA);
                        item.set(UPDATESTATUS, WITHOUT);
                    });
                    SaveServiceHelper.save(verifyObjs);
                }
                acker.ack(messageId);
                return;
            }
            // Records whether the transactional block caught an error. The failure statuses are
            // saved only after the handle has closed, so they outlive the rollback.
            boolean fail=false;
            // Comparison, saving and auto-convert share one transaction. An exception from any of
            // them, including a null zsxm reference or a surcharge record's null zspm, rolls back
            // all of them.
            try(TXHandle handle= TX.required()) {
                try {
                    if (verifyObjs != null && verifyObjs.length > 0) {
                        // Each group holds the records for one zsxm number. For example, records
                        // numbered 006, 019 and 020 form three groups. If several numbers map to
                        // the same tax type, the compare method runs once for each number group.
                        Map<String, List<DynamicObject>> collect = Arrays.stream(verifyObjs).collect(Collectors.groupingBy(item -> item.getDynamicObject("zsxm").getString("number")));
                        for (Map.Entry<String, List<DynamicObject>> map : collect.entrySet()) {
                            // Groups whose tax type has no card entry are marked nodata/without,
                            // with no compare method called.
                            if (taxTypeCardMap.containsKey(VerificationTaxTypeEnums.getTypeByNumber(map.getKey()))) {
                                // 查找方法byName
                                Method method = this.getClass().getDeclaredMethod(CompareMethodEnums.getMethodNameByKey(VerificationTaxTypeEnums.getTypeByNumber(map.getKey())), List.class, DynamicObject.class, String.class);
                                List<DynamicObject> cards = taxTypeCardMap.get(VerificationTaxTypeEnums.getTypeByNumber(map.getKey()));
                                // Only the first card entry of the tax type is compared.
                                // Exceptions thrown inside the compare method come back wrapped by
                                // invoke and are still handled by the Throwable catch.
                                method.invoke(this, map.getValue(), cards.get(0), orgId);
                            } else {
                                map.getValue().forEach(item -> {
                                    item.set(COMPARESTATUS, NODATA);
                                    item.set(UPDATESTATUS, WITHOUT);
                                });
                            }
                        }
                    }
                    // 保存比对结果
                    SaveServiceHelper.save(verifyObjs);
                    // The flag goes through String.valueOf, so any value whose string form is
                    // exactly "1" turns on auto-update.
                    if(dataMap.containsKey("isAuto") && StringUtils.equals("1", String.valueOf(dataMap.get("isAuto")))){
                        // 自动更新
                        List<Long> convertIdS = Arrays.stream(verifyObjs).filter(item -> StringUtils.equals(DIFF, item.getString(COMPARESTATUS)))
                                .map(item -> item.getLong("id")).collect(Collectors.toList());
                        // The convert service is called only when at least one saved record ended
                        // as diff, and the ids are passed as a JSON string. An exception from the
                        // call reaches the catch below.
                        if(CollectionUtils.isNotEmpty(convertIdS)){
                            DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxtypeCardService", "convert", new Object[]{SerializationUtils.toJsonString(convertIdS)});
                        }
                    }
                    // 消费成功
                    acker.ack(messageId);
                } catch (Throwable throwable) {
                    fail = true;
                    // Marking the handle makes it roll back when it closes. The message is
                    // discarded rather than acked, so it is not reported as consumed.
                    handle.markRollback();
                    logger.error("TaxtypeCardCompareConsumer execute error", throwable);
                    acker.discard(messageId);
                }
            }
            // Sets every loaded record to fail/undo, replacing any status a compare method set in
            // memory, and saves them outside the rolled-back transaction.
            if(fail){
                if(verifyObjs != null && verifyObjs.length > 0){
                    Arrays.stream(verifyObjs).forEach(item -> {
                        item.set(COMPARESTATUS, FAIL);
                        item.set(UPDATESTATUS, UNDO);
                    });
                    SaveServiceHelper.save(verifyObjs);
                }
            }
        }
    }

    /**
     * @param data 核验数据
     * @param card 税种卡片
     * @param orgId 组织id
     */
    public void compareDataForZzs(List<DynamicObject> data, DynamicObject card, String orgId) {
        // 启用状态  0：未启用
        if("0".equals(card.getString("enable"))){
            //税种卡片未启用，状态为存在差异
            for(DynamicObject obj:data){
                // A card enable value of "0" marks all records diff. Any other value, including
                // null, counts as enabled.
                obj.set(COMPARESTATUS,DIFF);
                obj.set(UPDATESTATUS,UNDO);
            }
        }else{
            //税种卡片启用，状态为无差异
            for(DynamicObject obj:data){
                // For this tax type, no field of the verification records is read; the result
                // depends only on the card's enable flag.
                obj.set(COMPARESTATUS,SAME);
                obj.set(UPDATESTATUS,WITHOUT);
            }
        }
    }

    /**
     * @param data 核验数据
     * @param card 税种卡片
     * @param orgId 组织id
     */
    public void compareDataForQysds(List<DynamicObject> data, DynamicObject card, String orgId) {
        // 启用状态  0：未启用
        if("0".equals(card.getString("enable"))){
            //税种卡片未启用，状态为存在差异
            for(DynamicObject obj:data){
                obj.set(COMPARESTATUS,DIFF);
                obj.set(UPDATESTATUS,UNDO);
            }
        }else{
            // 税种卡片启用，将卡片纳税期限转换为核验纳税期限后比对
            String  taxlimit= getTaxLimit(card.getString("deadline"));
            // Example: a card deadline of "ajsb" becomes "season", so a record with taxlimit
            // "season" is same and one with "month" is diff. An unknown deadline becomes "", which
            // never equals a null taxlimit.
            for(DynamicObject obj:data){
                if(StringUtils.equals(taxlimit, obj.getString("taxlimit"))){
                    obj.set(COMPARESTATUS,SAME);
                    obj.set(UPDATESTATUS,WITHOUT);
                }else{
                    obj.set(COMPARESTATUS,DIFF);
                    obj.set(UPDATESTATUS,UNDO);
                }
            }
        }
    }

    /**
     * @param data 核验数据
     * @param card 税种卡片
     * @param orgId 组织id
     */
    public void compareDataForFjsf(List<DynamicObject> data, DynamicObject card, String orgId) {
        // 启用状态  0：未启用
        if("0".equals(card.getString("enable"))) {
            //税种卡片未启用，状态为存在差异
            for(DynamicObject obj:data){
                obj.set(COMPARESTATUS,DIFF);
                obj.set(UPDATESTATUS,UNDO);
            }
        }else {
            //税种卡片启用，按征收项目比对
            for (DynamicObject obj : data) {
                //征收项目
                String zsxm = obj.getDynamicObject("zsxm").getString("number");
                // Only zsxm numbers 006, 019 and 020 get a status here. A record with any other
                // number keeps the status it was loaded with.
                if ("006".equals(zsxm)) {// 006 城市维护建设税
                    //卡片城建税标识为4时，差异
                    if("4".equals(card.getString("cswhjssenable"))){
                        obj.set(COMPARESTATUS,DIFF);
                        obj.set(UPDATESTATUS,UNDO);
                        continue;
                    }
                    String orgplace = card.getString("orgplace"); //注册地址
                    // FjsfPlaceMappingenum turns the record's zspm number into a place value. The
                    // record is same only when that value equals the card's orgplace, and
                    // StringUtils.equals also treats two nulls as equal.
                    String zspm = obj.getDynamicObject("zspm").getString("number");
                    //按征收品目映射的注册地址与卡片注册地址比对
                    if (StringUtils.equals(orgplace, FjsfPlaceMappingenum.getOrgplaceByzspm(zspm))) {
                        obj.set(COMPARESTATUS,SAME);
                        obj.set(UPDATESTATUS,WITHOUT);
                    }else{
                        obj.set(COMPARESTATUS,DIFF);
                        obj.set(UPDATESTATUS,UNDO);
                    }
                } else if ("019".equals(zsxm)) {
                    //教育费附加  卡片标识为5时，差异
                    if("5".equals(card.getString("jyffjenable"))){
                        obj.set(COMPARESTATUS,DIFF);
                        obj.set(UPDATESTATUS,UNDO);
                        continue;
                    }
                    // For education surcharge, only the card's flag is checked; any value other
                    // than "5" gives same.
                    obj.set(COMPARESTATUS,SAME);
                    obj.set(UPDATESTATUS,WITHOUT);
                } else if ("020".equals(zsxm)) {
                    //地方教育附加  卡片标识为6时，差异
                    if("6".equals(card.getString("dfjyffjenable"))){
                        obj.set(COMPARESTATUS,DIFF);
                        obj.set(UPDATESTATUS,UNDO);
                        continue;
                    }
                    obj.set(COMPARESTATUS,SAME);
                    obj.set(UPDATESTATUS,WITHOUT);
                }
            }
        }
    }

    /**
     * 印花税核验数据比对：
     * 按征收品目进行分组：若征收品目在印花税实体卡片存在，且卡片与核验数据个数均为1个，则按征收品目+征期+生效日期+失效日期+申报方式组合比对，组合存在则无差异，反之存在差异
     * 若征收品目在印花税实体卡片存在，但个数不为1个，则存在差异
     * 若征收品目在印花税实体卡片不存在，且不在有效税率档案中，则为无数据，反之存在差异
     */
    public void compareDataForYhs(List<DynamicObject> verifyData, DynamicObject taxMainCard, String orgId) {
        // 启用状态  0：未启用
        if ("0".equals(taxMainCard.getString("enable"))) {
            //税种卡片未启用，状态为存在差异
            for (DynamicObject obj : verifyData) {
                // These records go through setYHSVerifyDataDiffStatus instead of being set to diff
                // directly, so records whose declare type is acsb become nodata even when the card
                // is disabled.
                setYHSVerifyDataDiffStatus(obj);
            }
        } else {
            //获取印花税实体数据
            DynamicObjectCollection yhsCardEntity = getTaxTypeEntity(Long.valueOf(orgId),"yhsentity");

            //存在印花税实体数据
            if (yhsCardEntity != null && !yhsCardEntity.isEmpty()) {
                //将档案印花税税种卡片按征收品目进行分组
                Map<String, List<DynamicObject>> taxMainYhsZspmCollect = yhsCardEntity.stream()
                        .filter(item -> EmptyCheckUtils.isNotEmpty(item.getDynamicObject("taxrate")))
                        .collect(Collectors.groupingBy(item -> item.getDynamicObject("taxrate").getString("name")));
                //将核验印花税档案按征收品目进行分组
                // A record without a zspm falls under "", which matches no card row and no tax
                // rate, so it becomes nodata.
                Map<String, List<DynamicObject>> verifyZspmCollect = verifyData.stream()
                        .collect(Collectors.groupingBy(item -> TaxTypeAsZspmEnums.getZspmNameByDynamicObject(item)));


                //将档案印花税税种卡片按征收品目，征期，生效日期，失效日期，申报方式 组合成key进行分组
                Map<String, List<DynamicObject>> taxMainyhsCombineKeyMap = yhsCardEntity.stream().filter(item -> EmptyCheckUtils.isNotEmpty(item.getDynamicObject("taxrate")))
                        .collect(Collectors.groupingBy(dy ->
                                String.format("%1$s_%2$s_%3$s_%4$s_%5$s", dy.getDynamicObject("taxrate").getString("name"),
                                        dy.getString("period"),
                                        DateUtils.format(dy.getDate("effectivedate"), "yyyy-MM-dd"),
                                        DateUtils.format(dy.getDate("expirydate"), "yyyy-MM-dd"),
                                        dy.getString("declaretype"))));

                // Each group holds the records sharing one zspm name. Example: if two card rows
                // are named X and one record is named X, the size check below fails and the record
                // goes through the diff/nodata rule.
                for (Map.Entry<String, List<DynamicObject>> verifyZspmMap : verifyZspmCollect.entrySet()) {
                    String zspmKey = verifyZspmMap.getKey();
                    //如果档案印花税存在该征收品目
                    if (taxMainYhsZspmCollect.containsKey(zspmKey)) {
                        //该征收品目在档案卡片中存在，且核验和卡片数据都只有1，比对征收品目+征期+生效日期+失效日期+申报方式
                        if (taxMainYhsZspmCollect.get(zspmKey).size() == 1 && verifyZspmMap.getValue().size() == 1) {
                            // This group has exactly one record, so the map has a single key. It
                            // is built in the same name_period_effective_expiry_declaretype form
                            // as the card keys. The record's taxlimit stands for the period, and
                            // YHSDeclareTypeEnum derives the declare type from that same taxlimit.
                            Map<String, List<DynamicObject>> verifyZspmCombineKeyMap = verifyZspmMap.getValue().stream()
                                    .collect(Collectors.groupingBy(dy ->
                                            String.format("%1$s_%2$s_%3$s_%4$s_%5$s", dy.getDynamicObject("zspm").getString("name"),
                                                    dy.getString("taxlimit"),
                                                    DateUtils.format(dy.getDate("effectivedate"), "yyyy-MM-dd"),
                                                    DateUtils.format(dy.getDate("expirydate"), "yyyy-MM-dd"),
                                                    YHSDeclareTypeEnum.getYHSDelaretype(dy.getString("taxlimit")))));

                            // Cards match stamp-tax records by zspm name, not by id. A card row
                            // whose taxrate is empty is dropped from both card maps, so it can
                            // never match.
                            for (Map.Entry<String, List<DynamicObject>> verifyZspmCombineKeyMapEntry : verifyZspmCombineKeyMap.entrySet()) {
                                String key = verifyZspmCombineKeyMapEntry.getKey();
                                //存在
                                if (taxMainyhsCombineKeyMap.containsKey(key)) {
                                    verifyZspmCombineKeyMapEntry.getValue().stream().forEach(item -> {
                                        item.set(COMPARESTATUS, SAME);
                                        item.set(UPDATESTATUS, WITHOUT);
                                    });
                                } else {
                                    //不存在
                                    verifyZspmCombineKeyMapEntry.getValue().stream().forEach(item -> setYHSVerifyDataDiffStatus(item));
                                }
                            }
                        } else {
                            //个数不为1，存在差异
                            for (DynamicObject obj : verifyZspmMap.getValue()) {
                                setYHSVerifyDataDiffStatus(obj);
                            }
                        }
                    } else {
                        //查询获取到所有全部有效集合
                        DynamicObject[] tcsdTaxrates = BusinessDataServiceHelper.load("tpo_tcsd_taxrate", "id,entryentity,entryentity.subname,startdate,enddate",
                                new QFilter[]{
                                        new QFilter("startdate", "<=", new Date()).and(new QFilter("enddate", ">=", new Date()).or(QFilter.isNull("enddate")))
                                }
                        );

                        // Only presence of a subname is checked, so a later entry with the same
                        // subname simply replaces an earlier one. Rates with no end date are
                        // loaded once their start date has come.
                        Map<String, DynamicObject> taxCategoryNameObjMap = new HashMap<>();
                        // Builds a lookup keyed by each valid tax-rate entry's subname; it decides
                        // whether a zspm that has no card row becomes nodata or diff.
                        for (DynamicObject tcsdTaxrate : tcsdTaxrates) {
                            DynamicObjectCollection entryentity = tcsdTaxrate.getDynamicObjectCollection("entryentity");
                            if(CollectionUtils.isNotEmpty(entryentity)){
                                for(DynamicObject obj : entryentity){
                                    taxCategoryNameObjMap.put(obj.getString("subname"),obj);
                                }
                            }
                        }
                        //当前核验数据征收品目在有效税率中不存在,标识为缺少数据，且无需处理
                        if (!taxCategoryNameObjMap.containsKey(zspmKey)) {
                            // The name appears in no valid tax-rate entry, so the record is
                            // treated as having nothing to compare against.
                            for (DynamicObject obj : verifyZspmMap.getValue()) {
                                obj.set(COMPARESTATUS, NODATA);
                                obj.set(UPDATESTATUS, WITHOUT);
                            }
                        } else {
                            //存在该有效征收品目，结果为存在差异
                            for (DynamicObject obj : verifyZspmMap.getValue()) {
                                setYHSVerifyDataDiffStatus(obj);
                            }
                        }
                    }
                }
            } else {
                // With no stamp-tax card rows, or no master record for the org, each record gets
                // the diff or nodata result from its declare type.
                for (DynamicObject obj : verifyData) {
                    setYHSVerifyDataDiffStatus(obj);
                }
            }
        }
    }

    /**
     * 设置印花税核验数据的差异状态
     *
     * @param yhsVerifyData
     */
    protected void setYHSVerifyDataDiffStatus(DynamicObject yhsVerifyData) {
        // Example: if YHSDeclareTypeEnum maps the record's taxlimit to "acsb", the record becomes
        // nodata/without. Every other result, including null, gives diff/undo.
        String taxlimit = YHSDeclareTypeEnum.getYHSDelaretype(yhsVerifyData.getString("taxlimit"));
        //申报方式为acsb的数据标记为无数据，其余为存在差异
        if ("acsb".equals(taxlimit)) {
            yhsVerifyData.set(COMPARESTATUS, NODATA);
            yhsVerifyData.set(UPDATESTATUS, WITHOUT);
        } else {
            yhsVerifyData.set(COMPARESTATUS, DIFF);
            yhsVerifyData.set(UPDATESTATUS, UNDO);
        }
    }

    /**
     * @param data 核验数据
     * @param card 税种卡片
     * @param orgId 组织id
     */
    public void compareDataForQtsf(List<DynamicObject> data, DynamicObject card, String orgId) {
        // 启用状态  0：未启用
        if("0".equals(card.getString("enable"))) {
            //税种卡片未启用，状态为存在差异
            for(DynamicObject obj:data){
                obj.set(COMPARESTATUS,DIFF);
                obj.set(UPDATESTATUS,UNDO);
            }
        }else{
            // 若核验表征收品目为空，结果为无数据
            for (DynamicObject obj : data) {
                // These null-zspm records are left out of the grouping below, so their nodata
                // status stays. The exception is when no card rows exist: the final else branch
                // then overwrites every record, these included, with diff.
                if (obj.getDynamicObject("zspm") == null) {
                    obj.set(COMPARESTATUS, NODATA);
                    obj.set(UPDATESTATUS, WITHOUT);
                }
            }
            //获取其他收费实体数据
            DynamicObjectCollection qtsfEntity = getTaxTypeEntity(Long.valueOf(orgId),"qtsfentity");
            // 先按征收品目取交集
            // 交集且个数均为1：按征收品目、纳税期限、税率或额度、生效日期、失效日期完全匹配，匹配则无差异，反之存在差异
            // 交集个数不为1或无交集：存在差异

            if (qtsfEntity != null && qtsfEntity.size() > 0) {
                // Other-fee rows are keyed by collectrate id, and records by zspm id from
                // TaxTypeAsZspmEnums. Matching is by id, unlike stamp tax, which matches by name.
                Map<String, List<DynamicObject>> qtsfZspmCollect = qtsfEntity.stream()
                        .filter(item -> EmptyCheckUtils.isNotEmpty(item.getDynamicObject("collectrate")))
                        .collect(Collectors.groupingBy(item -> item.getDynamicObject("collectrate").getString("id")));
                //核验数据按征收品目进行分组 集合
                Map<String, List<DynamicObject>> sjZsxmcollect = data.stream()
                        .filter(item -> EmptyCheckUtils.isNotEmpty(item.getDynamicObject("zspm")))
                        .collect(Collectors.groupingBy(item -> TaxTypeAsZspmEnums.getZspmIdByDynamicObject(item)));
                //档案按征收品目 + 纳税期限 + 税率or额度 + 生效日期 + 失效日期 进行分组 集合
                Map<String, List<DynamicObject>> qtsfCollect = qtsfEntity.stream()
                        .filter(item -> EmptyCheckUtils.isNotEmpty(item.getDynamicObject("collectrate")))
                        .collect(Collectors.groupingBy(item ->
                                item.getDynamicObject("collectrate").getString("id") +
                                        "_" + item.getString("taxperiod") +
                                        "_" + item.getString("amountrate") +
                                        "_" + DateUtils.format(item.getDate("effectivestart"), "yyyy-MM-dd") +
                                        "_" + DateUtils.format(item.getDate("effectiveend"), "yyyy-MM-dd")
                        ));

                for (Map.Entry<String, List<DynamicObject>> sjMap : sjZsxmcollect.entrySet()) {
                    String zspmKey = sjMap.getKey();
                    if (qtsfZspmCollect.containsKey(zspmKey)) {
                        // 存在交集 征收品目 并且交集数量等于1
                        if (qtsfZspmCollect.get(zspmKey).size() == 1 && sjMap.getValue().size() == 1) {
                            // VerificationDiffEnums translates the record's taxlimit into the
                            // card's taxperiod code. The record's taxrate is then compared with
                            // the card's amountrate as text, along with both dates in yyyy-MM-dd
                            // form.
                            Map<String, List<DynamicObject>> collect = sjMap.getValue().stream().collect(Collectors.groupingBy(taxItem ->
                                    //征收品目 + 纳税期限 + 税率or额度 + 生效日期 + 失效日期
                                    TaxTypeAsZspmEnums.getZspmIdByDynamicObject(taxItem) + "_" + VerificationDiffEnums.getTaxMainValueByZlValue(taxItem.getString("taxlimit")) + "_" + taxItem.getString("taxrate") + "_" + DateUtils.format(taxItem.getDate("effectivedate"), "yyyy-MM-dd") + "_" + DateUtils.format(taxItem.getDate("expirydate"), "yyyy-MM-dd")
                            ));
                            for (Map.Entry<String, List<DynamicObject>> sjTaxMap : collect.entrySet()) {
                                String key = sjTaxMap.getKey();
                                //存在 征收品目 + 纳税期限 + 税率or额度 + 生效日期 + 失效日期 全匹配
                                if (qtsfCollect.containsKey(key)) {
                                    sjTaxMap.getValue().stream().forEach(item -> {
                                        item.set(COMPARESTATUS, SAME);
                                        item.set(UPDATESTATUS, WITHOUT);
                                    });
                                } else {
                                    sjTaxMap.getValue().stream().forEach(item -> {
                                        item.set(COMPARESTATUS, DIFF);
                                        item.set(UPDATESTATUS, UNDO);
                                    });
                                }
                            }
                        } else {
                            // More than one card row or more than one record shares this id, so no
                            // field match is tried.
                            for (DynamicObject obj : sjMap.getValue()) {
                                //存在差异，待处理
                                obj.set(COMPARESTATUS, DIFF);
                                obj.set(UPDATESTATUS, UNDO);
                            }
                        }
                    } else {
                        // No card row has this id. Unlike stamp tax, there is no tax-rate lookup,
                        // so the result is always diff.
                        for (DynamicObject obj : sjMap.getValue()) {
                            //不存在，存在差异，待处理
                            obj.set(COMPARESTATUS, DIFF);
                            obj.set(UPDATESTATUS, UNDO);
                        }
                    }
                }
            } else {
                // When the org has no other-fee rows, or no master record, every record is marked
                // diff.
                for (DynamicObject obj : data) {
                    obj.set(COMPARESTATUS, DIFF);
                    obj.set(UPDATESTATUS, UNDO);
                }
            }
        }
    }

    /**
     * 获取税种信息集合
     * @param orgid
     * @return
     *
     */
    private static Map<String, List<DynamicObject>> getTaxTypeCard(Long orgid) {
        // Matches the master record for this org under the CHN taxation system. loadSingle reads
        // only the id, and the full record is loaded separately below.
        QFilter qFilter = new QFilter("orgid", "=", orgid).and(new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId()));
        //根据组织id查询税种卡片主档
        DynamicObject taxOrgMain = BusinessDataServiceHelper.loadSingle(TAX_MAIN, "id", new QFilter[]{qFilter});
        // Null is returned when no master record exists or when its category entries are empty.
        // onMessage handles both cases the same way, marking the records nodata.
        if (taxOrgMain != null) {
            //根据ID查询档案
            DynamicObject taxMain = BusinessDataServiceHelper.loadSingle(taxOrgMain.getLong("id"), TAX_MAIN);
            //获取所有税种的实体
            DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
            if (CollectionUtils.isNotEmpty(categoryentryentity)) {
                //根据税种类型进行分组
                return categoryentryentity.stream().collect(Collectors.groupingBy(item -> item.getString("taxtype")));
            }
        }
        return null;
    }

    /**
     * 获取税种实体对象
     * @param orgid
     * @return
     *
     */
    private static DynamicObjectCollection getTaxTypeEntity(Long orgid,String entityName) {
        // Uses the same master lookup as getTaxTypeCard, but returns the named entry collection,
        // such as yhsentity or qtsfentity. It returns null only when the org has no master record.
        QFilter qFilter = new QFilter("orgid", "=", orgid).and(new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId()));
        //根据组织id查询税种卡片主档
        DynamicObject taxOrgMain = BusinessDataServiceHelper.loadSingle(TAX_MAIN, "id", new QFilter[]{qFilter});
        if (taxOrgMain != null) {
            //根据ID查询档案
            DynamicObject taxMain = BusinessDataServiceHelper.loadSingle(taxOrgMain.getLong("id"), TAX_MAIN);

            //获取所有税种的实体
            return taxMain.getDynamicObjectCollection(entityName);
        }
        return null;
    }


    /**
     * Maps a card deadline code to the period value used on verification records. A null or
     * unknown code returns "", which matches no non-empty taxlimit.
     */
    public static String getTaxLimit(String deadline) {
        if("aysb".equals(deadline)){
            //按月申报
            return "month";
        }else if("ajsb".equals(deadline)){
            //按季申报
            return "season";
        }else if("acsb".equals(deadline)){
            //按次申报
            return "single";
        }
        return "";
    }
}
