/*
 * Static queries on the license application entity. One loads applications by id, with fields and
 * order chosen by the caller. The other finds applications in status B whose entry rows reference
 * any of the given licenses.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxcLicenseApplyDao {
	private static final String TCTB_LICENSE_APPLY = "tctb_license_apply";

	public static DynamicObject[] queryTaxLicenseApplyByIds(List<Long> ids, String selectFields, String orderBy) {
		// orderBy and selectFields go straight to the loader, and the ids are matched with an in
		// condition.
		return BusinessDataServiceHelper.load(TCTB_LICENSE_APPLY, selectFields, new QFilter[] {new QFilter("id", QCP.in, ids)}, orderBy);
	}

	/**
	 * 已提交（B）且分录中含这些许可的申请单
	 */
	public static DynamicObject[] queryOnTheWayLicenseApply(List<Long> licenseIds, String selectFields) {
		QFilter qFilter = new QFilter("billstatus", QCP.equals, "B");
		// The return value of and is ignored, so this relies on and changing qFilter itself; both
		// conditions then apply to the one filter passed below.
		qFilter.and(new QFilter("entryentity.licenseid", QCP.in, licenseIds));
		return BusinessDataServiceHelper.load(TCTB_LICENSE_APPLY, selectFields, new QFilter[] {qFilter});
	}
}
