/*
 * Generates tax calendar list records from tax calendar rules and looks up existing ones, with
 * every query passed on to TaxCalendarListDao. generateTaxcalendarlistData gets the enabled rules
 * that match the given taxyear objects. For each rule and each year in the range, it groups the
 * taxyear's period entries by the rule's cycle field and builds one record per cycle value. Each
 * record gets period start and end dates and filing and payment deadlines worked out from the
 * period end. All records are numbered and saved in one batch, and the outcome comes back as a map
 * with isSuccess and message keys.
 */
package kd.taxc.tctb.business.taxcalendarlist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.utils.DyoToDtoUtils;
import kd.taxc.common.util.DateUtils;
import kd.taxc.enums.TaxCalendarEndDayEnum;
import kd.taxc.enums.TaxCycleEnum;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class TaxCalendarListBusiness {

	private static Log logger = LogFactory.getLog(TaxCalendarListBusiness.class);


	/**
	 * 查询列表数据
	 *
	 */
	public static DynamicObject[] queryTaxCalendarListByIds(Collection ids) {
		// The DAO returns null, not an empty array, when ids is null or empty, so callers must
		// check for null.
		return TaxCalendarListDao.queryTaxCalendarListByIds(ids);
	}

	/**
	 * 根据入参查询特定的税务日历清单数据
	 * @param taxyears 核算体系
	 * @param yearstart 起始年度
	 * @param yearend 截止年度
	 * @return 数据
	 */
	public static DynamicObject[] queryTaxCalendarListByYearAndTaxYear(List<DynamicObject> taxyears,
																	   int yearstart, int yearend) {
		// An empty taxyears list gives an empty id list, which the DAO treats as no taxyear
		// filter, so every taxyear's records in the year range come back.
		List<Long> taxyearIds = taxyears.stream().map(taxyear -> taxyear.getLong("id")).collect(Collectors.toList());
		return TaxCalendarListDao.queryTaxCalendarListByYearAndTaxYear(taxyearIds,yearstart,yearend);
	}

	public static List<Long> queryTaxCalendarListByDateAndTaxFields(Date skssqq, Date skssqz, List<Map<String, Object>> paramsListList) {
		// The DAO returns an empty array when paramsListList is empty or when no map supplies a
		// value for one of its four id keys. The loaded records are then passed to
		// DyoToDtoUtils.dyoToLong to produce the returned list.
		DynamicObject[] taxCalendarArray =  TaxCalendarListDao.queryTaxCalendarListByDateAndTaxFields("id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,taxyear,taxationsys,taxareagroup,taxcategory,taxcycle,skssqq,skssqz,sbjzrq,jkjzrq,periodyear,taxyear.orgentryentity.org",skssqq, skssqz,paramsListList);
		return DyoToDtoUtils.dyoToLong(taxCalendarArray);
	}

	/**
	 * 生成税务日历清单
	 *
	 * @param taxyears    核算体系
	 * @param yearstartInt 起始年度
	 * @param yearendInt   截至年度
	 * @return 是否成功 和 提示信息
	 */
	public static Map<String, Object> generateTaxcalendarlistData(List<DynamicObject> taxyears,
																  int yearstartInt, int yearendInt) {
		// Filled only through setResult, so it always ends up with exactly the isSuccess and
		// message keys.
		Map<String, Object> resultMap = new HashMap<>(2);
		// 查询规则
		List<DynamicObject> rules = TaxCalendarRuleBusiness.queryRulesByTaxYears(taxyears);
		// With no matching rules nothing is built or saved, and the failure message is returned at
		// once.
		if (CollectionUtils.isEmpty(rules)) {
			setResult(resultMap, false, ResManager.loadKDString("未匹配到对应的税务日历规则。", "TaxCalendarListBusiness_0", "taxc-tctb-business", new Object[0]));
			return resultMap;
		}
		// 参数按 Id 映射
		Map<String, DynamicObject> taxyearMap = taxyears.stream()
				.collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("id"),
						dynamicObject -> dynamicObject, (a, b) -> a));
		// 批量生成税务日历清单记录
		List<DynamicObject> newTaxcalendarlistData = new ArrayList<>(10);
		try {
			// Every rule is crossed with every year from yearstartInt to yearendInt inclusive; if
			// the start is after the end, no records are built, nothing is saved and success is
			// reported with a count of 0.
			for (DynamicObject rule : rules) {
				for (int year = yearstartInt; year <= yearendInt; year++) {
					// taxyearid was set as a string on each rule clone in filterRules, which is
					// why taxyearMap is keyed by getString("id").
					String taxyearIdStr = rule.getString("taxyearid");
					DynamicObject taxyear = taxyearMap.get(taxyearIdStr);
					if (taxyear != null) {
						List<DynamicObject> newDataPartList = getNewTaxcalendarlistData(taxyear, rule, year);
						if (newDataPartList != null && !newDataPartList.isEmpty()) {
							newTaxcalendarlistData.addAll(newDataPartList);
						}
					}
				}
			}
			// Saving happens only after every record is built, so an exception while building
			// leaves nothing saved.
			saveNewDatas(newTaxcalendarlistData);
		} catch (Throwable e) {
			// Throwable is caught, so Errors as well as exceptions end up as the generic failure
			// message, with the stack trace only in the log.
			logger.error("生成税务日历清单失败：{}", ExceptionUtils.getStackTrace(e));
			setResult(resultMap, false, ResManager.loadKDString("生成税务日历清单失败。", "TaxCalendarListBusiness_1", "taxc-tctb-business", new Object[0]));
			return resultMap;
		}
		// The reported count is the number of records built, which is the list that was handed to
		// saveNewDatas.
		setResult(resultMap, true,
				ResManager.loadKDString("成功生成税务日历清单%s条。", "TaxCalendarListBusiness_2", "taxc-tctb-business", new Object[]{newTaxcalendarlistData.size()}));
		return resultMap;
	}

	/**
	 * 获取指定核算体系按规则生成的税务日历清单数据
	 *
	 * @param taxyear 核算体系
	 * @param rule    规则
	 * @param yearInt 年度
	 * @return 税务日历清单数据列表
	 */
	protected static List<DynamicObject> getNewTaxcalendarlistData(DynamicObject taxyear,
																   DynamicObject rule, int yearInt) {
		List<DynamicObject> resultList = new ArrayList<>(10);
		DynamicObjectCollection taxyearEntries = taxyear.getDynamicObjectCollection("entryentity");
		TaxCycleEnum taxCycleEnum = TaxCycleEnum.getTaxCycleEnumByCode(rule.getString("taxcycle"));
		// Entries that share the same value in the cycle's taxyear field form one period. When
		// that field is "year", every entry goes under the key "1", so the whole year becomes a
		// single group.
		Map<String, List<DynamicObject>> groupedTaxyearEntries = taxyearEntries.stream().collect(Collectors.groupingBy(obj -> {
			if ("year".equals(taxCycleEnum.getTaxYearField())) {
				return "1";
			}
			// 根据纳税周期的字段取出那个月份或季度，然后去分组
			return obj.getString(taxCycleEnum.getTaxYearField());
		}));
		// Each value is looked up in the groups in this order; a value with no entries yields null
		// from buildData and adds no record.
		String[] taxYearValues = taxCycleEnum.getTaxYearValues();
		// 按税款所属期生成数据
		for (String taxYearValue : taxYearValues) {
			DynamicObject newData = buildData(taxyear, groupedTaxyearEntries.get(taxYearValue), rule, yearInt);
			if (newData != null) {
				resultList.add(newData);
			}
		}
		return resultList;
	}

	/**
	 * 根据期间明细组装同期间类型的期间数据
	 *
	 * @param taxyearEntries 期间明细
	 * @param rule           规则
	 * @param yearInt        年度
	 * @return 同一期间组装的数据
	 */
	protected static DynamicObject buildData(DynamicObject taxyear, List<DynamicObject> taxyearEntries, DynamicObject rule, int yearInt) {
		if (taxyearEntries == null || taxyearEntries.isEmpty()) {
			// Returning null here is how a cycle value with no period entries is skipped by the
			// caller.
			return null;
		}
		Date[] firstAndLastDate = getFirstAndLastDate(taxyearEntries, yearInt);
		// Both deadlines are derived only from the period end date (firstAndLastDate[1]).
		Date[] sbrqAndJKRQ = getSBRQAndJKRQ(firstAndLastDate[1], rule);
		// 组装申报日历清单
		DynamicObject newTaxcalendarlistData = BusinessDataServiceHelper.newDynamicObject("tctb_taxcalendar_list");
		// Status "C" is written directly on the new record.
		newTaxcalendarlistData.set("billstatus", "C");
		newTaxcalendarlistData.set("taxyear", taxyear);
		newTaxcalendarlistData.set("taxationsys", rule.getDynamicObject("group"));
		newTaxcalendarlistData.set("taxcategory", rule.getDynamicObject("taxcategory"));
		newTaxcalendarlistData.set("taxcycle", rule.getString("taxcycle"));
		newTaxcalendarlistData.set("taxareagroup", rule.getDynamicObject("taxareagroup"));
		newTaxcalendarlistData.set("skssqq", firstAndLastDate[0]);
		newTaxcalendarlistData.set("skssqz", firstAndLastDate[1]);
		newTaxcalendarlistData.set("sbjzrq", sbrqAndJKRQ[0]);
		newTaxcalendarlistData.set("jkjzrq", sbrqAndJKRQ[1]);
		newTaxcalendarlistData.set("periodyear", yearInt);
		newTaxcalendarlistData.set("creator", UserServiceHelper.getCurrentUserId());
		return newTaxcalendarlistData;
	}

	/**
	 * 获取期间明细首尾日期
	 *
	 * @param taxyearEntries 期间明细
	 * @param yearInt        年度
	 * @return 首日期 → 尾日期
	 */
	protected static Date[] getFirstAndLastDate(List<DynamicObject> taxyearEntries, int yearInt) {
		// Index 0 holds the earliest start and index 1 the latest end. whichYear keeps the
		// startyear or endyear flag of the entry that supplied each date.
		Date[] result = new Date[2];
		String[] whichYear = new String[2];
		for (DynamicObject taxyearEntry : taxyearEntries) {
			Date startDate = taxyearEntry.getDate("startmonthandday");
			Date endDate = taxyearEntry.getDate("endmonthandday");
			// The first entry fills both slots; the strict before/after tests below mean a later
			// entry with an equal date does not replace the year flag.
			if (result[0] == null) {
				result[0] = startDate;
				whichYear[0] = taxyearEntry.getString("startyear");
			}
			if (result[1] == null) {
				result[1] = endDate;
				whichYear[1] = taxyearEntry.getString("endyear");
			}
			// The comparison uses the full stored Date, so any year already stored in the entry
			// dates affects which entry wins.
			if (startDate.before(result[0])) {
				result[0] = startDate;
				whichYear[0] = taxyearEntry.getString("startyear");
			}
			if (endDate.after(result[1])) {
				result[1] = endDate;
				whichYear[1] = taxyearEntry.getString("endyear");
			}
		}
		// 调整年度
		int year0 = yearInt + ("1".equals(whichYear[0]) ? 1 : 0);
		int year1 = yearInt + ("1".equals(whichYear[1]) ? 1 : 0);
		result[0] = DateUtils.setYear(result[0], year0);
		result[1] = DateUtils.setYear(result[1], year1);
		return result;
	}

	/**
	 * 查询特定期间的申报日期和缴款日期
	 *
	 * @param skssqz 税款所属期 止
	 * @param rule   规则
	 * @return 申报日期和缴款日期
	 */
	protected static Date[] getSBRQAndJKRQ(Date skssqz, DynamicObject rule) {
		// Filing (sb) and payment (jk) deadlines each use their own day type, month offset and day
		// offset from the rule, computed independently.
		String sbjzrnssdlx = rule.getString("sbjzrnssdlx");
		int sbMonth = rule.getInt("sbjzry");
		int sbDay = rule.getInt("sbjzrt");
		String jkjzrnssdlx = rule.getString("jkjzrnssdlx");
		int jkMonth = rule.getInt("jkjzry");
		int jkDay = rule.getInt("jkjzrt");
		Date[] sbAndjkDate = new Date[2];
		sbAndjkDate[0] = getEnDate(skssqz, sbjzrnssdlx, sbMonth, sbDay);
		sbAndjkDate[1] = getEnDate(skssqz, jkjzrnssdlx, jkMonth, jkDay);
		return sbAndjkDate;
	}

	private static Date getEnDate(Date skssqz, String sdlx, int month, int day) {
		// ENDDAY uses the period end unchanged, and an unrecognised day type returns null, which
		// is stored as an empty deadline.
		if (TaxCalendarEndDayEnum.ENDDAY.getCode().equals(sdlx)) {
			return skssqz;
		} else if (TaxCalendarEndDayEnum.AFTERENDDAY.getCode().equals(sdlx)) {
			// 是月末则加月数后取当月最后一天，再加天数
			if (DateUtils.isMonthEndDay(skssqz)) {
				skssqz = DateUtils.addMonth(skssqz, month);
				skssqz = DateUtils.getLastDateOfMonth(skssqz);
			} else {
				skssqz = DateUtils.addMonth(skssqz, month);
			}
			skssqz = DateUtils.addDay(skssqz, day);
		} else if (TaxCalendarEndDayEnum.BEFOREENDDAY.getCode().equals(sdlx)) {
			// The offsets are negated so the same add-month, snap and add-day steps as the "after"
			// case move backwards.
			month = -month;
			day = -day;
			// 是月末则减月数后取当月最后一天，再减天数
			if (DateUtils.isMonthEndDay(skssqz)) {
				skssqz = DateUtils.addMonth(skssqz, month);
				skssqz = DateUtils.getLastDateOfMonth(skssqz);
			} else {
				skssqz = DateUtils.addMonth(skssqz, month);
			}
			skssqz = DateUtils.addDay(skssqz, day);
		} else {
			return null;
		}
		return skssqz;
	}

	/**
	 * 保存新生成数据，并设置单据编号
	 *
	 * @param newDataList 新生成数据
	 */
	private static void saveNewDatas(List<DynamicObject> newDataList) {
		// An empty list returns before asking for any bill numbers.
		if (newDataList == null || newDataList.isEmpty()) {
			return;
		}
		// One batch of numbers is requested for the whole list, using the first record as the
		// code-rule template. Numbers are assigned by index, so the array must hold at least as
		// many entries as there are records.
		String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("tctb_taxcalendar_list", newDataList.get(0), null, newDataList.size());
		for (int i = 0; i < newDataList.size(); i++) {
			newDataList.get(i).set("billno", batchNumber[i]);
		}
		SaveServiceHelper.save(newDataList.toArray(new DynamicObject[0]));
	}

	/**
	 * 组装结果
	 *
	 * @param resultMap 结果Map
	 * @param isSuccess 是否成功
	 * @param message   消息
	 */
	private static void setResult(Map resultMap, boolean isSuccess, String message) {
		// A second call replaces both keys.
		resultMap.put("isSuccess", isSuccess);
		resultMap.put("message", message);
	}
}
