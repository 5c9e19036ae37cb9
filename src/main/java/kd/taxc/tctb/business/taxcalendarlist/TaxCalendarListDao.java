/*
 * Builds QFilter conditions and loads tax calendar list records from "tctb_taxcalendar_list".
 * Every query goes through queryTaxCalendarListByQFilters, which uses an always-true 1 = 1 filter
 * when no filter is given and a default field list when selectFields is empty.
 */
package kd.taxc.tctb.business.taxcalendarlist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class TaxCalendarListDao {

	/**
	 * 查询列表数据
	 */
	public static DynamicObject[] queryTaxCalendarListByDateAndTaxFields(String selectField, Date skssqq, Date skssqz, List<Map<String, Object>> paramsListList) {
		// An empty or null parameter list returns an empty array without querying.
		if (paramsListList == null || paramsListList.isEmpty()) {
			return new DynamicObject[0];
		}

		//查询条件
		List<QFilter> qFilterList = new ArrayList<>(10);

		//核算体系集团
		List<Long> taxationsysids = (List) paramsListList.stream()
				.map(map -> map.get("taxationsys")).filter(Objects::nonNull).collect(Collectors.toList());

		//应纳税税种
		List<Long> taxcategoryids = (List) paramsListList.stream()
				.map(map -> map.get("taxcategory")).filter(Objects::nonNull).collect(Collectors.toList());

		//征收地区
		List<Long> taxareaids = (List) paramsListList.stream()
				.map(map -> map.get("taxareagroup")).filter(Objects::nonNull).collect(Collectors.toList());

		//核算体系
		List<Long> taxyearids = (List) paramsListList.stream()
				.map(map -> map.get("taxyear")).filter(Objects::nonNull).collect(Collectors.toList());

		//税款所属期起
		if (skssqq != null) {
			qFilterList.add(new QFilter("skssqq", ">=", skssqq));
		}
		//税款所属期止
		if (skssqz != null) {
			// Both bounds test the period start field, so a record matches when its start date
			// lies between the two dates, inclusive; a null bound is simply not applied.
			qFilterList.add(new QFilter("skssqq", "<=", skssqz));
		}

		//核算体系集团
		if (!taxationsysids.isEmpty()) {
			// All four id groups are required. If no map has, say, a taxareagroup value, an empty
			// array comes back even when the other three are present.
			qFilterList.add(new QFilter("taxationsys", "in", taxationsysids));
		} else {
			return new DynamicObject[0];
		}
		//税种
		if (!taxcategoryids.isEmpty()) {
			qFilterList.add(new QFilter("taxcategory", "in", taxcategoryids));

		} else {
			return new DynamicObject[0];
		}
		//征收地区
		if (!taxareaids.isEmpty()) {
			qFilterList.add(new QFilter("taxareagroup", "in", taxareaids));
		} else {
			return new DynamicObject[0];
		}
		//核算体系
		if (!taxyearids.isEmpty()) {
			// Each field is filtered by its own pooled list, so a record can match values drawn
			// from different parameter maps.
			qFilterList.add(new QFilter("taxyear", "in", taxyearids));
		} else {
			return new DynamicObject[0];
		}
		return queryTaxCalendarListByQFilters(selectField, qFilterList.toArray(new QFilter[0]));
	}

	public static DynamicObject[] queryTaxCalendarListByYearAndTaxYear(List<Long> taxyearIds,
																	   int yearstart, int yearend) {
		List<QFilter> qFilterList = new ArrayList<>(10);
		// A null or empty id list drops the taxyear condition, leaving only the inclusive
		// periodyear range.
		if (taxyearIds != null && !taxyearIds.isEmpty()) {
			qFilterList.add(new QFilter("taxyear", "in", taxyearIds));
		}
		qFilterList.add(new QFilter("periodyear", ">=", yearstart));
		qFilterList.add(new QFilter("periodyear", "<=", yearend));
		return queryTaxCalendarListByQFilters("id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,taxyear,taxationsys,taxareagroup,taxcategory,taxcycle,skssqq,skssqz,sbjzrq,jkjzrq,periodyear,taxyear.orgentryentity.org",
				qFilterList.toArray(new QFilter[0]));
	}

	/**
	 * 查询列表数据
	 *
	 */
	public static DynamicObject[] queryTaxCalendarListByIds(Collection ids) {
		// Unlike the other queries here, empty or null ids give null rather than an empty array.
		if (CollectionUtils.isNotEmpty(ids)) {
			QFilter idFilter = new QFilter("id", "in", ids);
			return queryTaxCalendarListByQFilters(null, new QFilter[]{idFilter});
		}
		return null;
	}

	private static DynamicObject[] queryTaxCalendarListByQFilters(String selectFields, QFilter[] qfilters){
		if (null == qfilters || qfilters.length == 0) {
			// A 1 = 1 condition is used so load always gets at least one filter.
			qfilters = new QFilter[]{new QFilter("1", "=", 1)};
		}
		if (StringUtils.isEmpty(selectFields)) {
			selectFields = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,taxyear,taxationsys,taxareagroup,taxcategory,taxcycle,skssqq,skssqz,sbjzrq,jkjzrq,periodyear,taxyear.orgentryentity.org";
		}
		return BusinessDataServiceHelper.load("tctb_taxcalendar_list",selectFields, qfilters);
	}
}
