/*
 * Turns a reminder task's rule entries into per-organization record sets and message recipients
 * for fixed-filing reminders. filterDataSource loads the records matching each rule's condition,
 * after parseNDayFilter and filterConditionToJson rewrite any "last N days" row into a plain date
 * bound. mergeMap then regroups the records by organization id and table name, and removeNoData
 * keeps only organizations with data for every rule. Each inner map, with its organization id, is
 * the input that getMessageReceiver and buildRemindTaskDto work on: the first gathers user ids
 * from the task's copy users and role settings, the second builds one reminder DTO per
 * fixed-filing record.
 */
package kd.taxc.tctb.business.message;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.FilterBuilderUtils;
import kd.taxc.tctb.business.org.OrgService;

public class TjMessageFilterDataSourceImpl implements IMessageFilterDataSource {
    private static final Log logger = LogFactory.getLog(TjMessageFilterDataSourceImpl.class);
    //固定申报主表
    public static final String TCTSA_FIXED_FILLING_QUERY = "tctsa_fixed_filling_query";
    /**
     * Used only by the position branch of getMessageReceiver, to get the person names for an
     * organization.
     */
    private OrgService orgService = new OrgService();

    /**
     * 根据过滤条件获取最底数据源
     */
    @Override
    public Map<Long, Map<String, List<DynamicObject>>> filterDataSource(DynamicObject task) {
        // Stays empty and is returned as is when the task has no rule entries, so callers get an
        // empty map rather than null.
        Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(16);
        DynamicObjectCollection ruleentryentity = task.getDynamicObjectCollection("ruleentryentity");
        if (ruleentryentity == null || ruleentryentity.isEmpty()) {
            return result;
        }
        // Keyed by table name, with one entry per table, holding every record a rule loaded before
        // they are regrouped by organization.
        Map<String, List<DynamicObject>> map = new HashMap<>(16);
        for (int i = 0; i < ruleentryentity.size(); i++) {
            DynamicObject dynamicObject = ruleentryentity.get(i);
            DynamicObject table = dynamicObject.getDynamicObject("table");
            String tableName = table.getString("name");
            String conditionjson = dynamicObject.getString("conditionjson");
            //根据condition条件过滤
            QFilter qFilter = FilterBuilderUtils.buildFilter(parseNDayFilter(conditionjson), tableName);
            // Loads all sub-fields so later steps can read org, number, taxtype, name and the
            // period dates. Sorting by skssqq ascending keeps each organization's list in period
            // order, because mergeMap appends records in the order they are loaded.
            DynamicObject[] load = BusinessDataServiceHelper.load(tableName, MetadataUtil.getAllSubFieldString(tableName), new QFilter[]{qFilter}, "skssqq asc");
            logger.info("最初始数据总条数为: " + load.length);
            if (EmptyCheckUtils.isNotEmpty(load)) {
                List<DynamicObject> resultList = Arrays.stream(load).collect(Collectors.toList());
                logger.info("表={}，数据条数={} ", table, resultList.size());
                //(3)把结果都放入到map中
                map.put(tableName, new ArrayList<>(resultList));
            } else {
                //说明本次规则没有符合条件的数据，直接返回空集合，无需进行后续的过滤与发送通知
                map = new HashMap<>(16);
            }
        }
        // When a rule finds no data, the map is reset and the earlier rules' records are dropped.
        // Any organization is then left with fewer tables than there are rules, so removeNoData
        // removes it.
        result = mergeMap(map);
        removeNoData(result, ruleentryentity);
        return result;
    }

    /**
     * 因为任务中可能配置了具体的规则，但是每个组织不一定都有符合的数据（比如申报任务配置了10条规则，但是某一个组织没有任务配置的这10条数据，就无法做后续操作）
     * 所以只需解析每个组织的数据，对表的总个数不为规则总个数时，没有必要进行后续处理，直接移除即可
     */
    private void removeNoData(Map<Long, Map<String, List<DynamicObject>>> result, DynamicObjectCollection ruleentryentity) {
        // Example: with 3 rule entries, an organization that has records in only 2 tables is
        // removed, and one with all 3 tables is kept.
        Iterator<Map.Entry<Long, Map<String, List<DynamicObject>>>> iterator = result.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Map<String, List<DynamicObject>>> entry = iterator.next();
            Map<String, List<DynamicObject>> value = entry.getValue();
            if (value.size() != ruleentryentity.size()) {
                iterator.remove();
            }
        }
    }

    /**
     * 为解决按天筛选问题而编写，假设是N天内的数据，就修改下条件
     */
    private String parseNDayFilter(String conditionjson) {
        // Rewrites every LASTNDAYS row in the parsed condition. When none is found, the original
        // JSON is returned untouched, so it is not serialized again for nothing.
        FilterCondition filterCondition = FilterBuilderUtils.buildFilterCondition(conditionjson);
        boolean parse = false;
        for (SimpleFilterRow simpleFilterRow : filterCondition.getFilterRow()) {
            if (CompareTypeEnum.LASTNDAYS.getId().equals(simpleFilterRow.getCompareType())) {
                // The day count is read as a string from the row's first value, so it must parse
                // as an integer or parseInt throws.
                String nday = (String) simpleFilterRow.getValue().get(0).getValue();
                simpleFilterRow.setCompareType(CompareTypeEnum.LESSOREQUAL.getId());
                FilterValue filterValue = new FilterValue();
                // Example: with N = 7, the row becomes "field <= now plus 7 days", using the
                // current time at the moment the filter is built.
                filterValue.setValue(DateUtils.addDay(new Date(), Integer.parseInt(nday)));
                simpleFilterRow.setValue(Collections.singletonList(filterValue));
                parse = true;
            }
        }
        return parse ? filterConditionToJson(filterCondition) : conditionjson;
    }

    private String filterConditionToJson(FilterCondition filterCondition) {
        // Serializes the edited condition back into the JSON form that
        // FilterBuilderUtils.buildFilter takes, using the DynamicFormModel domain model binder.
        DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType("DynamicFormModel", false));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        binder.setWriteInheritFlag(true);
        Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
        return SerializationUtils.toJsonString(filterConditionMap);
    }

    /**
     * （1）key为表名，value为 表名相同的数据集合
     * （2）目的是想得到如下数据结果：key为组织id，value对应的为：{表名1:对应的数据集合，表名2:对应的数据集合，表名3:对应的数据集合}
     */
    private Map<Long, Map<String, List<DynamicObject>>> mergeMap(Map<String, List<DynamicObject>> map) {
        // Example: if table A has records for orgs 1 and 2, and table B has records for org 1, the
        // result is {1: {A: [...], B: [...]}, 2: {A: [...]}}.
        Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            //（1）key为表名
            String tableName = entry.getKey();
            //（2）value可能是多条数据
            List<DynamicObject> values = entry.getValue();
            for (DynamicObject dynamicObject : values) {
                // Each record must have a non-null org reference, or
                // getDynamicObject("org").getLong throws here.
                long orgId = dynamicObject.getDynamicObject("org").getLong("id");
                //表明这个组织id还没存入到结果集中
                if (!result.containsKey(orgId)) {
                    Map<String, List<DynamicObject>> innerMap = new HashMap<>(16);
                    // The list is created as mutable so that later records for the same org and
                    // table can be appended to it.
                    innerMap.put(tableName, Lists.newArrayList(dynamicObject));
                    result.put(orgId, innerMap);
                } else {
                    //第2个及多个相同组织id的数据来了
                    Map<String, List<DynamicObject>> innerMap = result.get(orgId);
                    List<DynamicObject> list = innerMap.get(tableName);
                    if (list == null) {
                        innerMap.put(tableName, Lists.newArrayList(dynamicObject));
                    } else {
                        list.add(dynamicObject);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Set<Long> getMessageReceiver(Long orgId, DynamicObject task) {
        // Using a set means a user found through several routes (copy user and a role) is only
        // notified once.
        Set<Long> result = new HashSet<>();
        String roletype = task.getString("roletype");
        DynamicObjectCollection ccusers = task.getDynamicObjectCollection("ccuser");
        logger.info("TjMessageFilterDataSourceImpl.getMessageReceiver.roletype={};ccusers={}", roletype, ccusers);
        if (!CollectionUtils.isEmpty(ccusers)) {
            // Copy users are added whatever the role type is. fbasedataid_id is the id of each
            // selected base-data entry.
            ccusers.stream().forEach(s -> result.add(s.getLong("fbasedataid_id")));
        }
        // A role type other than common, biz or position adds no role users, so only the copy
        // users are returned.
        if ("common".equals(roletype)) {
            DynamicObjectCollection commsysrole = task.getDynamicObjectCollection("commsysrole");
            if (!CollectionUtils.isEmpty(commsysrole)) {
                List<String> commsysroleIds = commsysrole.stream().map(s -> s.getString("fbasedataid_id")).collect(Collectors.toList());
                // Finds the users who hold any of the configured common roles within this
                // organization. Role ids are compared as strings here.
                DynamicObjectCollection userObjs = QueryServiceHelper.query("perm_userrole", "user.id as userId",
                        new QFilter[]{new QFilter("org", "=", orgId),
                                new QFilter("role", "in", commsysroleIds)});
                if (!CollectionUtils.isEmpty(userObjs)) {
                    userObjs.stream().forEach(s -> result.add(s.getLong("userId")));
                }
            }
        } else if ("biz".equals(roletype)) {
            DynamicObjectCollection bizsysrole = task.getDynamicObjectCollection("bizsysrole");
            if (!CollectionUtils.isEmpty(bizsysrole)) {
                List<Long> bizsysroleIds = bizsysrole.stream().map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toList());
                // Keeps only the configured business roles that are assigned to this organization,
                // so roles of other organizations are left out.
                DynamicObjectCollection bizRoleObjs = QueryServiceHelper.query("perm_bizrole", "id",
                        new QFilter[]{new QFilter("bizroleorg.org.id", "=", orgId),
                                new QFilter("id", "in", bizsysroleIds)});
                // When no configured role is assigned to this org, no role user is added.
                if (!CollectionUtils.isEmpty(bizRoleObjs)) {
                    bizsysroleIds = bizRoleObjs.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
                    // Users are looked up only by the business roles that remain, and the
                    // organization is not checked again at this step.
                    DynamicObjectCollection userObjs = QueryServiceHelper.query("perm_userbizrole", "user.id as userId",
                            new QFilter[]{new QFilter("bizrole", "in", bizsysroleIds)});
                    if (!CollectionUtils.isEmpty(userObjs)) {
                        userObjs.stream().forEach(s -> result.add(s.getLong("userId")));
                    }
                }
            }
        } else if ("position".equals(roletype)) {
            // Users are matched by display name, so every bos_user record sharing a returned name
            // is added.
            List<String> names = orgService.getPersonNames(orgId, roletype);
            DynamicObjectCollection userObjs = QueryServiceHelper.query("bos_user", "id",
                    new QFilter[]{new QFilter("name", "in", names)});
            if (!CollectionUtils.isEmpty(userObjs)) {
                userObjs.stream().forEach(s -> result.add(s.getLong("id")));
            }
        }
        logger.info("TjMessageFilterDataSourceImpl.getMessageReceiver.result={};", result);
        return result;
    }

    @Override
    public List<? super RemindTaskRequest> buildRemindTaskDto(Long orgId, DynamicObject task, Map<String, List<DynamicObject>> values) {
        logger.info("固定填报进入发送通知组装数据阶段开始前: 组织为:" + orgId);
        List<? super RemindTaskRequest> list = new ArrayList<>(16);
        // Only records from the fixed-filing query table become reminders. Data under other tables
        // in the map is ignored for this organization.
        if (!values.containsKey(TCTSA_FIXED_FILLING_QUERY)) {
            return list;
        }
        List<DynamicObject> dynamicObjects = values.get(TCTSA_FIXED_FILLING_QUERY);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Builds one DTO per record. The task id, organization id and remind type are repeated
            // on every DTO.
            FixedFillingReminderTaskDto remindTaskDto = new FixedFillingReminderTaskDto();
            remindTaskDto.setTaskId(task.getLong("id"));
            remindTaskDto.setOrgId(String.valueOf(orgId));
            remindTaskDto.setRemindType(task.getString("remindtype"));
            remindTaskDto.setNumber(dynamicObject.getString("number"));
            // A missing tax type or organization reference becomes an empty string rather than
            // null.
            remindTaskDto.setTaxtype(Optional.ofNullable(dynamicObject.getDynamicObject("taxtype")).map(s -> s.getString("name")).orElse(""));
            remindTaskDto.setName(dynamicObject.getLocaleString("name").getLocaleValue());
            remindTaskDto.setOrg(Optional.ofNullable(dynamicObject.getDynamicObject("org")).map(s -> s.getString("name")).orElse(""));
            // Tax period start and end dates are turned into strings with DateUtils.format before
            // they go into the DTO.
            remindTaskDto.setSkssqq(DateUtils.format(dynamicObject.getDate("skssqq")));
            remindTaskDto.setSkssqz(DateUtils.format(dynamicObject.getDate("skssqz")));
            list.add(remindTaskDto);
            logger.info("发送通知组装数据阶段进行中: taskid={};名称={}；组织为:{};number={};税种={}；所属期起={}；所属期止={}", task.getLong("id"), remindTaskDto.getName(), orgId, dynamicObject.getString("number"), remindTaskDto.getTaxtype(), remindTaskDto.getSkssqq(), remindTaskDto.getSkssqz());
        }
        logger.info("固定填报进入发送通知组装数据阶段结束后: 累计需要发送的数据条数为:" + list.size());
        return list;
    }
}
