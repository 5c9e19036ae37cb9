/*
 * Builds and saves a new version record of each tax type's settings for a tax-main record, so that
 * each change can be compared with the previous version. For every TaxTypeComboEnum value, the
 * public methods look up the organisation's highest existing version and the record's last change
 * record. A tax type that shares the VAT display control goes to doAddNormalHistory, which writes
 * field-by-field before/after rows; any other type goes to doAddNonNormalHistory, which copies the
 * type's sub-table rows. Both start from createNewVer and append the version to a per-type list
 * only when something differs, and each type's list is saved before the next type is processed.
 */
package kd.taxc.tctb.business.taxmain.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.util.BeanCopyUtils;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.DynamicObjectUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.enums.TaxTypeComboEnum;
import kd.taxc.enums.TaxVerInfoBean;
import kd.taxc.enums.TaxVerInfoFormat;
import kd.taxc.tctb.business.taxcmain.TaxInfoHomeBusiness;

/**
 * 根据taxversion生成日志
 */
public class TaxVersionUtil{
	private static final Log logger = LogFactory.getLog(TaxVersionUtil.class);


	/**
	 * 与增值税同一展示控件的税种按字段逐项比较历史版本
	 */
	public static boolean needGetLastVerData(TaxTypeComboEnum taxTypeComboEnum) {
		// A null type is rejected with a business exception rather than returning false.
		if (null == taxTypeComboEnum) {
			throw new KDBizException(ResManager.loadKDString("非法参数", "TaxVersionUtil_0", "taxc-tctb-business", new Object[0]));
		}
		// The display-control names are compared case-insensitively, so VAT itself always yields
		// true.
		return taxTypeComboEnum.getDisplayControl().equalsIgnoreCase(TaxTypeComboEnum.ZZS.getDisplayControl());
	}

	/**
	 * Handles a single tax-main record by id. It returns the effective date produced for the "zzs"
	 * type, or null when that type produced none.
	 */
	public static String saveTsateTaxLastVersion(String taxTypeChangStr,Long pkid) {
		String effectiveDate = null;
		DynamicObject taxMain = TaxInfoHomeBusiness.getTaxMainInfo(pkid);
		Long orgId = taxMain.getLong("orgid.id");
		Map<String, Optional<DynamicObject>> taxChangeRecordMap = TaxInfoHomeBusiness
				.getLastChangeRecordMap(Collections.singletonList(pkid));
		for (TaxTypeComboEnum taxTypeComboEnum : TaxTypeComboEnum.values()) {
			Map<Long, Optional<DynamicObject>> maxVerMap = TaxInfoHomeBusiness.getMaxVerMap(taxTypeComboEnum,
					Collections.singletonList(orgId));
			List<DynamicObject> updateList = new ArrayList<>(10);
			DynamicObject lastVer = null;
			// A missing or empty Optional leaves lastVer null, so the builders start numbering at
			// version 1.
			if (maxVerMap.get(orgId) != null && maxVerMap.get(orgId).isPresent()) {
				lastVer = maxVerMap.get(orgId).get();
			}
			DynamicObject lastChange = null;
			if (taxChangeRecordMap.get(String.valueOf(pkid)) != null
					&& taxChangeRecordMap.get(String.valueOf(pkid)).isPresent()) {
				lastChange = taxChangeRecordMap.get(String.valueOf(pkid)).get();
			}
			if (needGetLastVerData(taxTypeComboEnum)) {
				
				// Only the "zzs" result is kept; the other types sharing the display control still
				// build and queue their versions.
				if(taxTypeComboEnum.getCode().equalsIgnoreCase("zzs")) {
					 effectiveDate = doAddNormalHistory(taxMain, taxTypeComboEnum, lastVer, lastChange, updateList);
					
				}else {
					doAddNormalHistory(taxMain, taxTypeComboEnum, lastVer, lastChange, updateList);

				}
					
			} else {
				doAddNonNormalHistory(taxMain, taxTypeComboEnum, lastVer, updateList, false);
			}
			// Saving happens once per tax type, and an empty list skips the save call.
			if (updateList.size() > 0) {
				SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
			}
		}
		return effectiveDate;
	}
	/**
	 * Batch form of saveTsateTaxLastVersion. It maps each tax-main id to the effective date from
	 * its "zzs" version, and returns an empty map for null or empty input.
	 */
	public static Map<Long,String> saveTaxLastVersion(List<DynamicObject> taxMains) {
		if (EmptyCheckUtils.isEmpty(taxMains)) {
			return Collections.emptyMap();
		}
		Map<Long,String> result = new HashMap<>(10);
		List<Long> ids = taxMains.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
		List<Long> orgids = taxMains.stream().map(v -> v.getLong("orgid.id")).collect(Collectors.toList());
		Map<String, Optional<DynamicObject>> taxChangeRecordMap = TaxInfoHomeBusiness
				.getLastChangeRecordMap(ids);
		for (TaxTypeComboEnum taxTypeComboEnum : TaxTypeComboEnum.values()) {
			Map<Long, Optional<DynamicObject>> maxVerMap = TaxInfoHomeBusiness.getMaxVerMap(taxTypeComboEnum,
					orgids);
			List<DynamicObject> updateList = new ArrayList<>(10);
			for (DynamicObject taxMain : taxMains) {
				Long pkid = taxMain.getLong("id");
				Long orgId = taxMain.getLong("orgid.id");
				DynamicObject lastVer = null;
				if (maxVerMap.get(orgId) != null && maxVerMap.get(orgId).isPresent()) {
					lastVer = maxVerMap.get(orgId).get();
				}
				DynamicObject lastChange = null;
				if (taxChangeRecordMap.get(String.valueOf(pkid)) != null && taxChangeRecordMap.get(String.valueOf(pkid)).isPresent()) {
					lastChange = taxChangeRecordMap.get(String.valueOf(pkid)).get();
				}
				if (needGetLastVerData(taxTypeComboEnum)) {
					if(taxTypeComboEnum.getCode().equalsIgnoreCase("zzs")) {
						String effectiveDate = doAddNormalHistory(taxMain, taxTypeComboEnum, lastVer, lastChange, updateList);
						// An id is added even when the builder returns null, for example when the
						// record has no "zzs" category row.
						result.put(pkid, effectiveDate);
					}else {
						doAddNormalHistory(taxMain, taxTypeComboEnum, lastVer, lastChange, updateList);
					}						
				} else {
					doAddNonNormalHistory(taxMain, taxTypeComboEnum, lastVer, updateList, false);
				}
			}
			if (updateList.size() > 0) {
				SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
			}
		}
		return result;
	}

	/**
	 * Builds the next version as rows of title, field code, before value and after value for every
	 * field described by the tax type's field info. It queues the version only when a value
	 * changed or no prior version exists, and returns the effective date set on the "taxenddate"
	 * row.
	 */
	private static String doAddNormalHistory(DynamicObject taxMain, TaxTypeComboEnum taxTypeComboEnum,
			DynamicObject lastVer, DynamicObject lastChange, List<DynamicObject> updateList) {

		List<TaxVerInfoBean> taxVerInfoBeans = taxTypeComboEnum.getFieldInfo();
		if (EmptyCheckUtils.isEmpty(taxVerInfoBeans)) {
			return null;
		}
		List<DynamicObject> fitTaxTypes = taxMain.getDynamicObjectCollection("categoryentryentity")
				.stream().filter(v -> taxTypeComboEnum.getCode().equalsIgnoreCase(v.getString("taxtype")))
				.collect(Collectors.toList());
		// Without a category row of this tax type there is nothing to record. The first matching
		// row is the source of every new value below.
		if (EmptyCheckUtils.isEmpty(fitTaxTypes)) {
			return null;
		}
		String effectiveDate = null;
		Long curMaxVer = lastVer != null ? lastVer.getLong("ver") : 0L;
		// The number is one above the organisation's highest version: with a last version of 3 the
		// new one is 4, and with no version it is 1.
		Long ver = curMaxVer = curMaxVer + 1L;
		Long orgid = taxMain.getLong("orgid.id");
		DynamicObject newVer = createNewVer(taxMain, taxTypeComboEnum, ver);
		DynamicObjectCollection newVerEntryentity = newVer.getDynamicObjectCollection("entryentity");
		boolean needSave = false;
		// 是否需要重新比较字段值
		if (EmptyCheckUtils.isNotEmpty(lastVer)) {
			logger.info("normal表存在历史变更记录:" + orgid + "-" + curMaxVer);
			DynamicObjectCollection lastVerDataInfoList = lastVer.getDynamicObjectCollection("entryentity");
			Set<String> lastVerCodes = new HashSet<>();
			for (DynamicObject last : lastVerDataInfoList) {
				DynamicObject entity = newVerEntryentity.addNew();
				String ysjbs = last.getString("modifycontexttitleysjbs");
				entity.set("modifycontexttitle", last.get("modifycontexttitle"));
				entity.set("modifycontexttitleysjbs", last.get("modifycontexttitleysjbs"));
				lastVerCodes.add(last.getString("modifycontexttitleysjbs"));
				// The previous version's after value becomes this version's before value, so each
				// version shows the change since the one before it.
				entity.set("modifycontexbefore", last.get("modifycontexafter"));
				entity.set("modifycontexbeforecode", last.get("modifycontexaftercode"));
				// Fills in the new after value from the current category row for this field code.
				code2Name(TaxVerInfoBean.getEnumByCode(ysjbs, taxVerInfoBeans), entity, fitTaxTypes.get(0));
				// For this field, the value that code2Name wrote as the after value is replaced by
				// a date from the last change record.
				if ("taxenddate".equalsIgnoreCase(ysjbs)) {
					logger.info("特殊处理增值税设置时间："+orgid);
					effectiveDate = setZzsDateField(taxMain, entity, lastChange);
				}
				// The comparison ignores case and runs on the display text, not the code, so any
				// one differing row makes the whole version worth saving.
				if (!StringUtil.equalsIgnoreCase(entity.getString("modifycontexafter"),
						entity.getString("modifycontexbefore"))) {
					needSave = true;
				}
			}
			// Fields added to the field info after the last version was written get a row with an
			// empty before value. A non-empty after value then marks the version as changed.
			for (TaxVerInfoBean taxVerInfoBean : taxVerInfoBeans) {
				if (!lastVerCodes.contains(taxVerInfoBean.getCode())) {
					DynamicObject entity = newVerEntryentity.addNew();
					entity.set("modifycontexttitle", taxVerInfoBean.getName());
					entity.set("modifycontexttitleysjbs", taxVerInfoBean.getCode());
					entity.set("modifycontexbefore", null);
					entity.set("modifycontexbeforecode", null);
					code2Name(taxVerInfoBean, entity, fitTaxTypes.get(0));
					if ("taxenddate".equalsIgnoreCase(taxVerInfoBean.getCode())) {
						logger.info("特殊处理补充增值税设置时间(原记录缺失该字段)-"+orgid);
						effectiveDate = setZzsDateField(taxMain, entity, lastChange);
					}
					if (!StringUtil.equalsIgnoreCase(entity.getString("modifycontexafter"),
							entity.getString("modifycontexbefore"))) {
						needSave = true;
					}
				}
			}
		} else {
			logger.info("normal表不存在历史变更记录:" + orgid + "-" + curMaxVer);
			// The first version of a tax type is always saved, even if every after value is empty.
			needSave = true;
			for (TaxVerInfoBean taxVerInfoBean : taxVerInfoBeans) {
				DynamicObject entity = newVerEntryentity.addNew();
				entity.set("modifycontexttitle", taxVerInfoBean.getName());
				entity.set("modifycontexttitleysjbs", taxVerInfoBean.getCode());
				entity.set("modifycontexbefore", null);
				entity.set("modifycontexbeforecode", null);
				code2Name(taxVerInfoBean, entity, fitTaxTypes.get(0));
				if ("taxenddate".equalsIgnoreCase(taxVerInfoBean.getCode())) {
					logger.info("构建生效时间字段-"+orgid);
					effectiveDate = setZzsDateField(taxMain, entity, lastChange);
				}
			}
		}
		if (needSave) {
			updateList.add(newVer);
		}
		return effectiveDate;
	}

	/**
	 * 非增值税处理
	 *
	 * @param taxMain
	 * @param taxTypeComboEnum
	 * @param lastVerData
	 * @param updateList
	 * @param isValueChange    为true时不比较差异，直接加入保存列表
	 */
	private static void doAddNonNormalHistory(DynamicObject taxMain, TaxTypeComboEnum taxTypeComboEnum,
			DynamicObject lastVerData, List<DynamicObject> updateList, boolean isValueChange) {
		DynamicObjectCollection taxTypes = taxMain.getDynamicObjectCollection("categoryentryentity");
		List<DynamicObject> fitTaxTypes = taxTypes.stream()
				.filter(v -> taxTypeComboEnum.getCode().equalsIgnoreCase(v.getString("taxtype")))
				.collect(Collectors.toList());
		if (EmptyCheckUtils.isEmpty(fitTaxTypes)) {
			return;
		}
		// As in the VAT branch, the new number is the last version plus one, or 1 when there is
		// none.
		Long ver = 0l;
		Long curMaxVer = lastVerData != null ? lastVerData.getLong("ver") : ver;
		ver = curMaxVer + 1;

		DynamicObject newVer = createNewVer(taxMain, taxTypeComboEnum, ver);
		// The enable flag of the first matching category row is copied onto the version header.
		newVer.set("enable", fitTaxTypes.get(0).get("enable"));
		// The sub-table that holds this tax type's detail rows on the tax-main record shares its
		// name with the display control.
		DynamicObjectCollection otherTaxTypes = taxMain.getDynamicObjectCollection(taxTypeComboEnum.getDisplayControl());
		
		// With no detail rows, a version without entries is queued only if the last version had
		// entries. This records that the rows were removed, and nothing is written when both are
		// empty.
		if(EmptyCheckUtils.isEmpty(otherTaxTypes)) {
			if(EmptyCheckUtils.isEmpty(lastVerData))
				return;
			else{
				DynamicObjectCollection entitys=lastVerData.getDynamicObjectCollection("entryentity");
				if(EmptyCheckUtils.isNotEmpty(entitys))
					updateList.add(newVer);
				return;
			}
		}
		DynamicObjectCollection newVerEntryentity = newVer.getDynamicObjectCollection("entryentity");
		// 环境保护税主表以下字段不含子表
		if (taxTypeComboEnum.compareTo(TaxTypeComboEnum.HJBHS) == 0) {
			// For this tax type these five values sit on the version header and are taken from the
			// first detail row only.
			newVer.set("hjbhs_acsb", otherTaxTypes.get(0).get("hjbhs_acsb"));
			newVer.set("hjbhs_cshygc", otherTaxTypes.get(0).get("hjbhs_cshygc"));
			newVer.set("hjbhs_cxwsjzclcs", otherTaxTypes.get(0).get("hjbhs_cxwsjzclcs"));
			newVer.set("hjbhs_shljjzclcs", otherTaxTypes.get(0).get("hjbhs_shljjzclcs"));
			newVer.set("hjbhs_pollutanttype", otherTaxTypes.get(0).get("hjbhs_pollutanttype"));
		}
		for (DynamicObject temp : otherTaxTypes) {
			DynamicObject entity = newVerEntryentity.addNew();
			// 环境保护税主表以下字段不含子表
			if (taxTypeComboEnum.compareTo(TaxTypeComboEnum.HJBHS) != 0) {
				// Every other tax type copies each detail row whole into the new version entry,
				// except its entity id.
				BeanCopyUtils.copyDynamicObjectWithoutEntityid(temp, entity);
			}
			else if (taxTypeComboEnum.compareTo(TaxTypeComboEnum.HJBHS) == 0) {
				// For this tax type only these four columns are copied per row.
				entity.set("hjbhs_number", temp.get("hjbhs_number"));
				entity.set("hjbhs_startdate", temp.get("hjbhs_startdate"));
				entity.set("hjbhs_enddate", temp.get("hjbhs_enddate"));
				entity.set("hjbhs_remark", temp.get("hjbhs_remark"));
			}
			// 消费税特殊处理
			if (taxTypeComboEnum.compareTo(TaxTypeComboEnum.XFS) == 0) {
				// Every consumption-tax row takes the deadline of the first matching category row
				// as its period.
				entity.set("xfsperiod", fitTaxTypes.get(0).get("deadline"));
			}
		}
		// 判断两个版本变更状态需要
		if (isValueChange || isValueChange(lastVerData, newVer)) {
			updateList.add(newVer);
		}

	}

	/**
	 * Returns true when there is no old version. Otherwise it compares the two versions ignoring
	 * ids, version number, modifier, modify date and org, since those always differ between
	 * versions.
	 */
	private static boolean isValueChange(DynamicObject oldVer, DynamicObject newVer) {
		try {
			if (oldVer == null) {
				return true;
			}
			return DynamicObjectUtils.isValueChange(oldVer, newVer,
					Arrays.asList("pkid", "id", "ver", "modifydate", "modifier_id", "modifier", "org", "org_id"));
		} catch (Throwable e) {
			// Any error during the comparison is logged and treated as no change, so the new
			// version is not queued.
			logger.error("判断版本是否改变出现异常", e);
		}
		return false;
	}

	/**
	 * Sets the after value of a version row from the field in newData named by the bean's code. A
	 * supplier may give either a code-to-name map or a formatter.
	 */
	private static void code2Name(TaxVerInfoBean taxVerInfoBean, DynamicObject entity, DynamicObject newData) {
		Object newVal = newData.get(taxVerInfoBean.getCode());
		Supplier supplier = taxVerInfoBean.getFieldCode2NameMapSupplier();
		Object supplierObj = null == supplier ? null : supplier.get();
		Map code2NameMap = null;
		TaxVerInfoFormat format = null;
		if (supplierObj instanceof Map) {
			code2NameMap = (Map) supplierObj;
		} else if (supplierObj instanceof TaxVerInfoFormat) {
			format = (TaxVerInfoFormat) supplierObj;
		}
		// A null or empty map falls back to the formatter. Without a formatter the raw value
		// becomes the display text, and the code column is left unset.
		if (null == code2NameMap || 0 == code2NameMap.size()) {
			if (format != null) {
				entity.set("modifycontexafter", format.format(newData, newVal));
				entity.set("modifycontexaftercode", newVal);
			} else {
				entity.set("modifycontexafter", newVal);
			}
		} else {
			// A value missing from the map yields a null display text, while the raw code is still
			// stored.
			entity.set("modifycontexafter", code2NameMap.get(newVal));
			entity.set("modifycontexaftercode", newVal);
		}
	}

	/**
	 * Overwrites a row's after value with a date and returns that date as text for the caller's
	 * effective date.
	 */
	private static String setZzsDateField(DynamicObject taxMain, DynamicObject verEntity, DynamicObject lastChange) {
		String effectiveDate = null;
		// With no change record a fixed default date string is used for both the row and the
		// return value.
		if (EmptyCheckUtils.isEmpty(lastChange)) {
			logger.info("changerecord 记录不存在!!!："+taxMain.getLong("id"));
			String dateStr = "2018-01-01";
			verEntity.set("modifycontexafter", dateStr);
			return dateStr;
		}
		// If the change record has no start date, the row keeps the value code2Name gave it and
		// null is returned.
		if (EmptyCheckUtils.isNotEmpty(lastChange.get("taxstartdate"))) {
			verEntity.set("modifycontexafter", DateUtils.format(lastChange.getDate("taxstartdate")));
			effectiveDate = DateUtils.format(lastChange.getDate("taxstartdate"));
		}
		return effectiveDate;

	}

	/**
	 * Creates an unsaved version object of the tax type's form. It is stamped with the current
	 * time, the current user, the org id, the tax type code and the given version number.
	 */
	private static DynamicObject createNewVer(DynamicObject taxMain, TaxTypeComboEnum taxTypeComboEnum, Long ver) {
		Long orgid = taxMain.getLong("orgid.id");
		DynamicObject newVer = new DynamicObject(EntityMetadataCache.getDataEntityType(taxTypeComboEnum.getFormId()));
		newVer.set("modifydate", new Date());
		newVer.set("modifier", RequestContext.get().getUserId());
		newVer.set("org", orgid);
		newVer.set("taxtype", taxTypeComboEnum.getCode());
		newVer.set("ver", ver);
		return newVer;
	}
}
