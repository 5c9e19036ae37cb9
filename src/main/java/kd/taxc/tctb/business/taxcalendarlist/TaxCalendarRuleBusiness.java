/*
 * Finds the enabled calendar rules that apply to a list of taxyear objects. A key
 * "groupId_categoryId_taxyearId" is built per taxyear, with "null" when it has no tax category.
 * Rules for all groups are fetched in one query, and filterRules then returns a clone of each
 * matching rule per key, tagged with taxyearid so the caller can link each rule back to its
 * taxyear.
 */
package kd.taxc.tctb.business.taxcalendarlist;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;

public class TaxCalendarRuleBusiness {

	/**
	 * 根据核算体系查询对应的可用的规则数据
	 *
	 * @param taxyearsList 核算体系
	 * @return 规则
	 */
	public static List<DynamicObject> queryRulesByTaxYears(List<DynamicObject> taxyearsList) {
		Set<Long> taxationsysids = new HashSet<>(16);
		Set<Long> taxcategoryids = new HashSet<>(16);
		Set<String> taxyearKeys = new HashSet<>(16);
		boolean hasTaxcategoryNullData = false;
		for (DynamicObject taxyear : taxyearsList) {
			// Each taxyear must have a group, since its id is read without a null check.
			long taxationsysid = taxyear.getDynamicObject("group").getLong("id");
			taxationsysids.add(taxationsysid);
			DynamicObject taxcategory = taxyear.getDynamicObject("taxcategory");
			if (taxcategory == null) {
				hasTaxcategoryNullData = true;
				// Keys go into a Set, so a repeated taxyear produces only one key and one set of
				// rule clones.
				taxyearKeys.add(String.format("%1$s_%2$s_%3$s", taxationsysid, "null", taxyear.getString("id")));
			} else {
				taxcategoryids.add(taxcategory.getLong("id"));
				taxyearKeys.add(String.format("%1$s_%2$s_%3$s", taxationsysid, taxcategory.getLong("id"), taxyear.getString("id")));
			}
		}
		DynamicObject[] queryRules = null;
		// One taxyear without a category drops the category filter for the whole query, so all
		// enabled rules of the groups are loaded; filterRules then narrows them per key.
		if (hasTaxcategoryNullData) {
			queryRules = TaxCalendarRuleDao.queryRulesByTaxationsysAndTaxcategory(taxationsysids, null);
		} else {
			queryRules = TaxCalendarRuleDao.queryRulesByTaxationsysAndTaxcategory(taxationsysids, taxcategoryids);
		}
		return filterRules(taxyearKeys, queryRules);
	}

	public static List filterRules(Set<String> taxyearKeys, DynamicObject[] queryRules) {
		List result = new ArrayList();
		for (String taxyearKey : taxyearKeys) {
			// Splitting on "_" works because each part is a numeric id or the text "null".
			String[] parts = taxyearKey.split("_");
			String taxationsysid = parts[0];
			String taxcategoryid = parts[1];
			String taxyearid = parts[2];
			for (DynamicObject loadedRule : queryRules) {
				// 根据核算体系和税种筛选规则
				DynamicObject queryRule = (DynamicObject) new CloneUtils(false, false).clone(loadedRule);
				queryRule.set("taxyearid", taxyearid);
				// A key without a category matches every rule of its group, whatever the rule's
				// category.
				if ("null".equals(taxcategoryid)) {
					if (taxationsysid.equals(queryRule.getString("group.id"))) {
						result.add(queryRule);
					}
				} else {
					if (taxationsysid.equals(queryRule.getString("group.id")) && taxcategoryid.equals(queryRule.getString("taxcategory.id"))) {
						result.add(queryRule);
					}
				}
			}
		}
		return result;
	}
}
