/*
 * Loads "tctb_taxcalendar_rule" records, always filtered to enable = "1", with optional group and
 * taxcategory in-conditions. A null or empty id collection leaves out that condition. The default
 * field list includes taxyearid, which TaxCalendarRuleBusiness overwrites on cloned rules.
 */
package kd.taxc.tctb.business.taxcalendarlist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class TaxCalendarRuleDao {

	/**
	 * 根据核算体系和税种查询相关规则
	 *
	 * @param taxationsysids 核算体系
	 * @param taxcategoryids 税种
	 * @return 规则
	 */
	public static DynamicObject[] queryRulesByTaxationsysAndTaxcategory(Collection<Long> taxationsysids, Collection<Long> taxcategoryids) {
		//查询条件
		List<QFilter> qFilterList = new ArrayList<>(4);
		// Because this condition is always added, the 1 = 1 fallback in queryRulesByQFilters is
		// never used by this caller.
		qFilterList.add(new QFilter("enable", "=", "1"));
		// 核算体系
		if (CollectionUtils.isNotEmpty(taxationsysids)) {
			qFilterList.add(new QFilter("group", "in", taxationsysids));
		}
		// 税种
		if (CollectionUtils.isNotEmpty(taxcategoryids)) {
			// A null category collection, as passed when some taxyear lacks a category, widens the
			// result to every enabled rule in the given groups.
			qFilterList.add(new QFilter("taxcategory", "in", taxcategoryids));
		}
		return queryRulesByQFilters(null, qFilterList.toArray(new QFilter[0]));
	}

	private static DynamicObject[] queryRulesByQFilters(String selectFields, QFilter[] qfilters) {
		if (null == qfilters || qfilters.length == 0) {
			qfilters = new QFilter[]{new QFilter("1", "=", 1)};
		}
		if (StringUtils.isEmpty(selectFields)) {
			selectFields = "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,group,taxcategory,taxcycle,taxareagroup,sbjzrnssdlx,sbjzry,sbjzrt,sbjzr,jkjzr,jkjzrnssdlx,jkjzry,jkjzrt,taxyearid";
		}
		return BusinessDataServiceHelper.load("tctb_taxcalendar_rule", selectFields, qfilters);
	}
}
