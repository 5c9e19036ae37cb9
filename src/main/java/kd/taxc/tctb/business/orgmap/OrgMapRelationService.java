/*
 * Filters organization mapping records by whether their entries' date ranges overlap a requested
 * period, by tax category, and by status "C" with enable set. Two shapes are handled: arrays of
 * header objects that hold an entryentity collection, and flattened collections whose rows expose
 * entry fields as "entryentity.*" properties.
 */
package kd.taxc.tctb.business.orgmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class OrgMapRelationService {

	/**
	 * Keeps, in each header, only the entries that overlap the period and replaces its entryentity
	 * collection in place, so the caller's objects are changed; a header with no overlapping entry
	 * is dropped and left untouched.
	 */
	public static DynamicObject[] filterEffective(DynamicObject[] docs, Date startDate, Date endDate) {
		List<DynamicObject> list = new ArrayList<>(10);
		for (DynamicObject doc : docs) {
			DynamicObjectCollection entryColl = new DynamicObjectCollection();
			for (DynamicObject entry : doc.getDynamicObjectCollection("entryentity")) {
				if (isEffective(entry, startDate, endDate)) {
					entryColl.add(entry);
				}
			}
			if (entryColl.size() > 0) {
				doc.set("entryentity", entryColl);
				list.add(doc);
			}
		}
		return list.toArray(new DynamicObject[0]);
	}

	public static DynamicObjectCollection filterEffective(DynamicObjectCollection docs, Date startDate, Date endDate) {
		DynamicObjectCollection objs = new DynamicObjectCollection();
		for (DynamicObject doc : docs) {
			if (isEffectiveForCollection(doc, startDate, endDate)) {
				objs.add(doc);
			}
		}
		return objs;
	}
	/**
	 * The entry's taxcategory holds comma-separated ids; a row is kept when one token equals
	 * categoryId exactly, e.g. "12,15" with 15, or when the field is blank.
	 */
	public static DynamicObjectCollection filtercategory(DynamicObjectCollection docs, Long categoryId) {
		DynamicObjectCollection objs = new DynamicObjectCollection();
		for (DynamicObject doc : docs) {
			String taxcategoryId = doc.getString("entryentity.taxcategory");
			if (StringUtils.isNotBlank(taxcategoryId)) {
				List<String> taxcategoryIds = Arrays.asList(taxcategoryId.split(","));
				if(taxcategoryIds.contains(String.valueOf(categoryId))) {
					objs.add(doc);
				}
			} else {
				objs.add(doc);
			}

		}
		return objs;
	}

	/**
	 * Keeps only records whose status is "C" and whose enable flag is true; the collection
	 * overload below applies the same test.
	 */
	public static DynamicObject[] filterBillStatusAndStatus(DynamicObject[] docs) {
		List<DynamicObject> list = new ArrayList<>(10);
		for (DynamicObject doc : docs) {
			if ("C".equals(doc.getString("status")) && doc.getBoolean("enable")) {
				list.add(doc);
			}
		}
		return list.toArray(new DynamicObject[0]);
	}

	public static DynamicObjectCollection filterBillStatusAndStatus(DynamicObjectCollection docs) {
		DynamicObjectCollection list = new DynamicObjectCollection();
		for (DynamicObject doc : docs) {
			if ("C".equals(doc.getString("status")) && doc.getBoolean("enable")) {
				list.add(doc);
			}
		}
		return list;
	}

	/**
	 * Both entry dates are truncated to the day before the check, and the entry counts as
	 * effective when DateUtils.getIntersectionDate returns a non-empty array.
	 */
	public static boolean isEffective(DynamicObject entry, Date startDate, Date endDate) {
		Date beginTime = DateUtils.trunc(entry.getDate("startdate"), "yyyy-MM-dd");
		Date endTime = DateUtils.trunc(entry.getDate("enddate"), "yyyy-MM-dd");
		Date[] date = DateUtils.getIntersectionDate(beginTime, endTime, startDate, endDate);
		if (date != null && date.length > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same test as isEffective, but reading the flattened entryentity.startdate and
	 * entryentity.enddate fields of a collection row; validateIsEffective below is identical.
	 */
	public static boolean isEffectiveForCollection(DynamicObject entry, Date startDate, Date endDate) {
		Date beginTime = DateUtils.trunc(entry.getDate("entryentity.startdate"), "yyyy-MM-dd");
		Date endTime = DateUtils.trunc(entry.getDate("entryentity.enddate"), "yyyy-MM-dd");
		Date[] date = DateUtils.getIntersectionDate(beginTime, endTime, startDate, endDate);
		if (date != null && date.length > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean validateIsEffective(DynamicObject entry, Date startDate, Date endDate) {
		Date beginTime = DateUtils.trunc(entry.getDate("entryentity.startdate"), "yyyy-MM-dd");
		Date endTime = DateUtils.trunc(entry.getDate("entryentity.enddate"), "yyyy-MM-dd");
		Date[] date = DateUtils.getIntersectionDate(beginTime, endTime, startDate, endDate);
		if (date != null && date.length > 0) {
			return true;
		} else {
			return false;
		}
	}
}
