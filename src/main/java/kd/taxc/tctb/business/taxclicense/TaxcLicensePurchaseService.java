/*
 * Works out the effective product version from the platform license service and uses it to answer
 * license checks and counts for tax applications. getVersion drives the rest: it reads the mode
 * type and product infos, converts versions reported in modes 2 and 4, and returns the string that
 * checkTAXBPerformGroup and getTotalNumber branch on. Version 3.0 is checked per license group
 * through TaxcLicenseDefineService. Every other version checks the TAXB group and then the app's
 * module license. getGmLicense separately intersects licensed modules, license groups and business
 * apps, and re-queries the service on every call.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class TaxcLicensePurchaseService {

	private static final Log LOGGER = LogFactory.getLog(TaxcLicensePurchaseService.class);
	/**
	 * Versions for which isQuotationMode is false; only "3.0" here.
	 */
	private static final String[] QUOTATIONMODE_ONE=new String[]{"3.0"};

	/**
	 * Converts a version reported in modes 2 and 4 to one used by the lookup tables, e.g. "2.1"
	 * and "2.2" both give "6.0". An unlisted version falls back to "4.0".
	 */
	private static String getXhLicenseVerByxk(String xkVer) {
		TaxcLicensePurchaseService.xkLicenseVerEnum[] vs = TaxcLicensePurchaseService.xkLicenseVerEnum.values();
		for (TaxcLicensePurchaseService.xkLicenseVerEnum v : vs) {
			if (xkVer.equals(v.getXkVer())) {
				return v.getXhVer();
			}
		}
		return TaxcLicenseDefineService.v_4;
	}

	enum xkLicenseVerEnum {

		v_1("1.0", "4.0"),

		v_2("2.0", "5.0"),

		v_21("2.1", "6.0"),

		v_22("2.2", "6.0");

		private String xkVer;
		private String xhVer;

		xkLicenseVerEnum(String xkVer, String xhVer) {
			this.xkVer = xkVer;
			this.xhVer = xhVer;
		}

		public String getXkVer() {
			return xkVer;
		}

		public void setXkVer(String xkVer) {
			this.xkVer = xkVer;
		}

		public String getXhVer() {
			return xhVer;
		}

		public void setXhVer(String xhVer) {
			this.xhVer = xhVer;
		}

	}

	public static String getVersion() {
		int modetype = 3;//默认为星瀚模式
		try {
			// If the mode lookup throws, the error is logged and mode 3 is kept.
			modetype = LicenseServiceHelper.getModeType();
		}catch(Exception e) {
            LOGGER.error(" LicenseServiceHelper.getModeType():"+e);
		}
		String ver = LicenseServiceHelper.getProductVersion();
		LOGGER.info("taxc-ProductVersion-:" +modetype+";ver:"+ver);
		// Takes the productversion of the first product info whose softwarename contains the
		// localized text for key LicenseGroupUtil_0, falling back to the plain product version,
		// then converts it; e.g. "2.0" becomes "5.0".
		if (modetype == 4 || modetype == 2) {//星空，版本号换算为星瀚版本
			String finalVer = ver;
			ver = LicenseServiceHelper.getProductInfos().stream().peek(getMapConsumer()).filter(
			        s -> s.get("softwarename").contains(ResManager.loadKDString("星空", "LicenseGroupUtil_0", "taxc-tctb-common")))
					.map(s -> s.get("productversion")).findFirst().orElseGet(()->finalVer);
			ver = getXhLicenseVerByxk(ver);
		}else if(modetype == 3) {//星瀚
			String finalVer = ver;
			ver = LicenseServiceHelper.getProductInfos().stream().peek(getMapConsumer()).filter(
			        s -> s.get("softwarename").contains(ResManager.loadKDString("星瀚", "LicenseGroupUtil_1", "taxc-tctb-common")))
					.map(s -> s.get("productversion")).findFirst().orElseGet(()->finalVer);
			// Either way the chosen version comes back unchanged: isQuotationMode is false only
			// for "3.0", and that case returns the same "3.0" constant.
			if(isQuotationMode(ver)) {
				return ver;
			}
			return TaxcLicenseDefineService.v_3;
		}
		// Any other mode returns the plain product version, unconverted.
		return ver;
	}

    private static Consumer<Map<String, String>> getMapConsumer() {
        return s -> LOGGER.info("softwarename=" + s.get("softwarename") + ",productversion=" + s.get("productversion"));
    }


	/**
	 * True for every version except "3.0". A null ver throws NullPointerException.
	 */
	public static boolean isQuotationMode(String ver){
		for(String v:QUOTATIONMODE_ONE) {
			if(ver.equals(v)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Translates group ids 35, 37, 38 and 39 before totals are requested; any other id, e.g. "34",
	 * passes through unchanged.
	 */
	private static String changeGruopid(String groupId) {
		if ("35".equals(groupId)){
			return "87";
		}
		if ("37".equals(groupId)){
			return "88";
		}
		if ("38".equals(groupId)){
			return "406";
		}
		if ("39".equals(groupId)){
			return "407";
		}
		return groupId;
	}
	public static int getTotalNumber(String groupId) {
		// groupId+"" turns null into "null", which passes through unchanged. Under version "1.0" a
		// total of 0 becomes 50. "1.0" cannot come from modes 2 or 4, whose conversion yields 4.0
		// to 6.0.
		int sum = LicenseServiceHelper.getTotalNumber(changeGruopid(groupId+""));
		if("1.0".equals(getVersion()) &&  sum == 0) {
			sum = 50;
		}
		return sum;
	}

	public static LicenseCheckResult checkPurchaseGroup(String bm) {
		return LicenseServiceHelper.checkPerformGroup(bm);
	}

	public static Map<String,String> getGmLicense(){
		Map<String,String> map = new HashMap<String,String>();
		Map<String,String> groupName = new HashMap<String,String>();
		Map<String,String> bizlist = new HashMap<String,String>();

		Set<String> set = LicenseServiceHelper.getLicenseModules();

		Map<String,String> setmap = new HashMap<String,String>();
		LOGGER.info("taxc-ProductVersion-set:" + set);
		// A null module set leaves setmap empty, so the method then returns an empty map.
		if(null != set) {
			LOGGER.info("taxc-ProductVersion-set:" + set.size());
			for(String s:set) {
				setmap.put(s.toLowerCase(), s.toLowerCase());
				LOGGER.info("taxc-LicenseGroupUtil-s:" + s.toLowerCase());
			}
		}
		DynamicObject[] doc = TaxcLicenseDao.queryTaxLicenseGroup();
		for(DynamicObject d:doc) {
			// Keeps only groups whose id starts with "38", keyed by lowercase number so that app
			// numbers match ignoring case.
			if(d.getString("id").toLowerCase().startsWith("38")){
				LOGGER.info("taxc-LicenseGroupUtil-groupName:" + d.getString("number").toLowerCase()+";"+d.getString("id").toLowerCase());
				groupName.put(d.getString("number").toLowerCase(), d.getString("id").toLowerCase());
			}
		}
		if(groupName.size() > 0) {
			// Maps app id to app number for each business app whose number equals a kept group
			// number.
			DynamicObjectCollection bizap = BizAppServiceHelp.getAllBizApps();
			for(DynamicObject biz:bizap) {
				LOGGER.info("taxc-LicenseGroupUtil-number:" + biz.getString("number").toLowerCase()+";"+biz.getString("id").toLowerCase());
				if(null !=groupName.get(biz.getString("number").toLowerCase())) {
					bizlist.put(biz.getString("id").toLowerCase(),biz.getString("number").toLowerCase());
				}
			}
		}

		// A group id is added when the module set contains the id of its same-numbered app. For
		// example, group number "TCVAT" with app id "ABC" needs module "abc". Key and value are
		// both the group id.
		for(Map.Entry<String, String> s:bizlist.entrySet()) {
			LOGGER.info("taxc-LicenseGroupUtil:" + s.getKey()+";"+s.getValue());
			if(null != setmap.get(s.getKey())) {
				String value = groupName.get(s.getValue());
				if(null !=value) {
					LOGGER.info("taxc-LicenseGroupUtil:" + value);
					map.put(value, value);
				}
			}
		}

		return map;
	}

	// 判断当前应用是否需要校验授权，如果需要校验，则再进一步校验当前是否有授权
	public static LicenseCheckResult checkTAXBPerformGroup(String code) {

		String ver = getVersion();
		if(isQuotationMode(ver)) {
			return getLicenseCheckResult(code);
		}
		// getVersion is queried again here; if it now reports anything but 3.0, a result with the
		// license granted is returned.
		if("3.0".equals(getVersion())) {

			// The app's 3.0 group code picks which named group is checked; e.g. "tctrc" gives "37"
			// and checks PRO_TAXM. The group is recomputed in each condition.
			if(TaxcLicenseDefineService.getV3LicenseByAppid(code).equals(TaxcLicenseDefineService.PRO_TAXM)) {
				return LicenseServiceHelper.checkPerformGroup("PRO_TAXM");
			}else if(TaxcLicenseDefineService.getV3LicenseByAppid(code).equals(TaxcLicenseDefineService.PRO_TAXB)) {
				return LicenseServiceHelper.checkPerformGroup("PRO_TAXB");
			}else if(TaxcLicenseDefineService.getV3LicenseByAppid(code).equals(TaxcLicenseDefineService.PRO_TAXP)) {
				return LicenseServiceHelper.checkPerformGroup("PRO_TAXP");
			}else {
				// No 3.0 group lists this app, so a denial is built whose message carries the app
				// name taken from cached app metadata.
				LicenseCheckResult s =  new LicenseCheckResult();
				s.setHasLicense(false);
				AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(code, true);

				String erro=ResManager.loadKDString("没有“%s”许可，请联系管理员。","TaxcLicensePurchaseService_0", "taxc-tctb-business");
				s.setMsg(String.format(erro, app.getName()));
				return s;

			}
		}else {
			LicenseCheckResult s =  new LicenseCheckResult();
			s.setHasLicense(true);
			return s;
		}

	}
	/**
	 * Returns the TAXB result as it is when it lacks a license. Otherwise resolves the app id from
	 * the number, trying the upper-case form first and the given form if that yields null or
	 * empty, and checks module licensing for that id. A blank code leaves the id empty.
	 */
	private static LicenseCheckResult getLicenseCheckResult(String code) {
		LicenseCheckResult s = LicenseServiceHelper.checkPerformGroup("TAXB");
		if(s.getHasLicense()) {
			LOGGER.info("taxc-ProductVersion-code:" + code);
			String appid = "";
			if(StringUtils.isNotBlank(code)) {
				appid = BizAppServiceHelp.getAppIdByAppNumber(code.toUpperCase());
				LOGGER.info("taxc-ProductVersion-code1:" + appid);
				if(null == appid || "".equals(appid)) {
					appid = BizAppServiceHelp.getAppIdByAppNumber(code);
				}
				LOGGER.info("taxc-ProductVersion-code2:" + appid);
			}
			return LicenseServiceHelper.checkLicenseModules(appid);
		}else {
			return s;
		}
	}

}
