/*
 * Holds static lookup tables that tie product version strings to license entries and application
 * ids, and answers lookups against them. There are two schemes. txLicenseVerEnum lists, for each
 * version, which txLicenseEnum entries (id, bm, mk, display name) apply. LicenseEnum lists, for
 * each version, the application ids that belong to a license group code. Every lookup is a linear
 * scan that compares versions exactly and ids ignoring case, and returns an empty string, null or
 * false when nothing matches.
 */
package kd.taxc.tctb.business.taxclicense;

import kd.taxc.enums.MultiLangEnumBridge;

public class TaxcLicenseDefineService {
	public static final String LICENSE_LOCK_KEY = "taxc/license/syncData";

	/**
	 * Finds the version entry that equals version, then returns the bm of the first listed entry
	 * whose id matches fid ignoring case. For example, ("6.0", "3901") gives "TXFT", but ("7.0",
	 * "3901") gives "" because 7.0 does not list TXFT. A null fid throws NullPointerException once
	 * a version matches.
	 */
	public static String getTxLicenseBmByid(String version, String fid) {
		for (TaxcLicenseDefineService.txLicenseVerEnum t : TaxcLicenseDefineService.txLicenseVerEnum.values()) {
			if (t.getVer().equals(version)) {
				TaxcLicenseDefineService.txLicenseEnum[] enumver = t.getEnumver();
				for (TaxcLicenseDefineService.txLicenseEnum v : enumver) {
					if (fid.equalsIgnoreCase(v.getId())) {
						return v.getBm();
					}
				}
			}
		}
		return "";
	}
	/**
	 * Unlike the version-scoped lookups, scans every constant regardless of version and returns
	 * null, not "", when no mk matches.
	 */
	public static MultiLangEnumBridge getTxLicenseNameByMk(String mk) {
		for (TaxcLicenseDefineService.txLicenseEnum v : TaxcLicenseDefineService.txLicenseEnum.values()) {
			if (mk.equalsIgnoreCase(v.getMk())) {
				return v.getName();
			}
		}
		return null;
	}
	
	/**
	 * Same scan as getTxLicenseBmByid but keyed on mk: ("7.0", "tam") returns "PRO_TAM", and an
	 * unknown version or mk returns "".
	 */
	public static String getTxLicenseBmByMk(String version, String mk) {
		for (TaxcLicenseDefineService.txLicenseVerEnum t : TaxcLicenseDefineService.txLicenseVerEnum.values()) {
			if (t.getVer().equals(version)) {
				TaxcLicenseDefineService.txLicenseEnum[] enumver = t.getEnumver();
				for (TaxcLicenseDefineService.txLicenseEnum v : enumver) {
					if (mk.equalsIgnoreCase(v.getMk())) {
						return v.getBm();
					}
				}
			}
		}
		return "";
	}

	/**
	 * The comparison is called on the stored mk, so a null appid yields false rather than
	 * throwing.
	 */
	public static boolean isTxLicense(String version, String appid) {
		for (TaxcLicenseDefineService.txLicenseVerEnum t : TaxcLicenseDefineService.txLicenseVerEnum.values()) {
			if (t.getVer().equals(version)) {
				TaxcLicenseDefineService.txLicenseEnum[] tx = t.getEnumver();
				for (TaxcLicenseDefineService.txLicenseEnum tt : tx) {
					if (tt.getMk().equalsIgnoreCase(appid)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Ignores version, so "tcdrs" matches TXFT even though the 7.0 list omits it.
	 */
	public static boolean isTxLicense(String appid) {
		TaxcLicenseDefineService.txLicenseEnum[] tx = TaxcLicenseDefineService.txLicenseEnum.values();
		for (TaxcLicenseDefineService.txLicenseEnum tt : tx) {
			if (tt.getMk().equalsIgnoreCase(appid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Later versions do not simply extend earlier ones: 7.0 drops TXFT, which 4.0 through 6.0 all
	 * include.
	 */
	enum txLicenseVerEnum {
		v_7("7.0", new TaxcLicenseDefineService.txLicenseEnum[] {
				TaxcLicenseDefineService.txLicenseEnum.TXCD,
				TaxcLicenseDefineService.txLicenseEnum.QHZDSY,
				TaxcLicenseDefineService.txLicenseEnum.TCTSA,
				TaxcLicenseDefineService.txLicenseEnum.TAM}),
		v_6("6.0", new TaxcLicenseDefineService.txLicenseEnum[] {
				TaxcLicenseDefineService.txLicenseEnum.TXFT,
				TaxcLicenseDefineService.txLicenseEnum.TXCD, TaxcLicenseDefineService.txLicenseEnum.QHZDSY,
				TaxcLicenseDefineService.txLicenseEnum.TCTSA, TaxcLicenseDefineService.txLicenseEnum.TAM }),
		v_5("5.0", new TaxcLicenseDefineService.txLicenseEnum[] {
				TaxcLicenseDefineService.txLicenseEnum.TXFT,
				TaxcLicenseDefineService.txLicenseEnum.TXCD }),
		v_4("4.0",new TaxcLicenseDefineService.txLicenseEnum[] {
				TaxcLicenseDefineService.txLicenseEnum.TXFT });

		private String ver;
		private TaxcLicenseDefineService.txLicenseEnum[] enumver;

		txLicenseVerEnum(String ver, TaxcLicenseDefineService.txLicenseEnum[] enumver) {
			this.ver = ver;
			this.enumver = enumver;
		}

		public String getVer() {
			return ver;
		}

		/**
		 * Setters here and in the other enums change the single shared constant, so a change is
		 * seen by every later lookup in the JVM.
		 */
		public void setVer(String ver) {
			this.ver = ver;
		}

		public TaxcLicenseDefineService.txLicenseEnum[] getEnumver() {
			return enumver;
		}

		public void setEnumver(TaxcLicenseDefineService.txLicenseEnum[] enumver) {
			this.enumver = enumver;
		}

	}
	/**
	 * name授权名称 bm授权标识 mk 应用标识
	 */
	enum txLicenseEnum {
		TXFT("3901", "TXFT", "TCDRS",new MultiLangEnumBridge("计税底稿", "txLicenseEnum_0", "taxc-tctb-business")), 
		TXCD("3902", "TXCD", "TSDCS",new MultiLangEnumBridge("税企直连", "txLicenseEnum_1", "taxc-tctb-business")), 		
		QHZDSY("3903", "PRO_QHZDSY", "QHZDSY",new MultiLangEnumBridge("千户及重点税源", "txLicenseEnum_2", "taxc-tctb-business")), 
		TCTSA("3904", "PRO_TCTSA", "TCTSA",new MultiLangEnumBridge("统计分析", "txLicenseEnum_3", "taxc-tctb-business")), 
		TAM("3905", "PRO_TAM", "TAM",new MultiLangEnumBridge("报税工作台", "txLicenseEnum_4", "taxc-tctb-business")); 

		String id;
		String bm;
		String mk;
		MultiLangEnumBridge name;

		txLicenseEnum(String id, String bm, String mk, MultiLangEnumBridge name) {
			this.id = id;
			this.bm = bm;
			this.mk = mk;
			this.name = name;
		}

		public MultiLangEnumBridge getName() {
			return name;
		}

		public void setName(MultiLangEnumBridge name) {
			this.name = name;
		}

		public void setBm(String bm) {
			this.bm = bm;
		}

		public void setMk(String mk) {
			this.mk = mk;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getBm() {
			return bm;
		}


		public String getMk() {
			return mk;
		}

	}
	/**
	 * Checks every entry with a matching version, so for "3.0" the ids of all three group entries
	 * count: ("tcsd", "3.0") is true, while ("itp", "6.0") is false.
	 */
	public static boolean isLicenseByAppid(String appid, String version) {
		LicenseEnum[] vv = LicenseEnum.values();
		for (LicenseEnum v : vv) {
			if (v.getVersion().equals(version)) {
				for (String app : v.getAppid()) {
					if (app.equalsIgnoreCase(appid)) {
						return true;
					}
				}

			}
		}
		return false;

	}

	/**
	 * Version 3.0 goes to the per-group search because getLicenseEnumByVer would stop at the first
	 * 3.0 entry. Any other version uses its single entry: ("tcvat", "6.0") returns "38", and an
	 * unknown version returns "".
	 */
	public static String getLicenseByAppid(String appid, String version) {
		if(!version.equalsIgnoreCase("3.0")) {
			return getGroup(getLicenseEnumByVer(version), appid);
		}else {
			return getV3LicenseByAppid(appid);
		}
		
	}
	/**
	 * Tries the 3.0 groups in the order TAXB, TAXM, TAXP and keeps the first non-empty code. So
	 * "tctrc" yields "37", and an id found in none of them yields "".
	 */
	public static String getV3LicenseByAppid(String appid) {
		String group = getGroup(LicenseEnum.v_3_PRO_TAXB, appid);
		if("".equals(group)) {
			group = getGroup(LicenseEnum.v_3_PRO_TAXM, appid);
			if("".equals(group)) {
				group = getGroup(LicenseEnum.v_3_PRO_TAXP, appid);
			}
		}		
		return group;	
		
	}
	private static LicenseEnum getLicenseEnumByVer(String version) {
		for(LicenseEnum l:LicenseEnum.values()) {
			if(l.getVersion().equalsIgnoreCase(version)) {
				return l;
			}
		}
		return null;
	}
	
	/**
	 * Returns the entry's group when appid is among its ids, otherwise "". A null entry, as
	 * produced for an unknown version, also gives "".
	 */
	private static String getGroup(LicenseEnum licenseEnum,String appid ) {
		String group = "";
		if(licenseEnum == null) {
			return group;
		}
		for(String id:licenseEnum.appid) {
			if(id.equalsIgnoreCase(appid)) {
				group = licenseEnum.getGroup();
			}
		}
		return group;
	}
	
	public static final String PRO_TAXB = "34";
	public static final String PRO_TAXP = "35";
	public static final String PRO_TAXM = "37";
	public static final String TAXB = "38";

	/**
	 * The three 3.0 constants share a version and differ only in ids and group, so a version alone
	 * does not pick one of them.
	 */
	public enum LicenseEnum {
		v_7("7.0", new String[] { "tcvat","tccit","tcret","totf","tcvvt","rdesd","tcetr","tcnfep","tctrc","itp" }, TAXB),
		v_6("6.0", new String [] { "tcvat" , "tccit" , "tcret" , "totf" , "tcvvt" , "rdesd" , "tcetr" , "tcnfep" , "tctrc"  }, TAXB),
		v_5("5.0", new String[] {"tcvat" , "tccit" , "tcret" , "tctsa" ,"tctrc"  }, TAXB),
		v_4("4.0", new String[] {"tcvat" , "tccit" , "tcret" , "tctsa" ,"tctrc" }, TAXB),
		v_3_PRO_TAXB("3.0", new String[] {"tccit" , "tcvat" , "fjsf" }, PRO_TAXB),
		v_3_PRO_TAXP("3.0", new String[] {"tcct" , "tcsd" , "tcret" }, PRO_TAXP),
		v_3_PRO_TAXM("3.0", new String[] {"tctrc" }, PRO_TAXM);;

		String version;
		String[] appid;
		String group;

		LicenseEnum(String version, String[] appid, String group) {
			this.version = version;
			this.appid = appid;
			this.group = group;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String[] getAppid() {
			return appid;
		}

		public void setAppid(String[] appid) {
			this.appid = appid;
		}
		public String getGroup() {
			return group;
		}
		public void setGroup(String group) {
			this.group = group;
		}
		
	}
	/**
	 * Same strings as the ver and version fields above. The purchase service returns v_3 and falls
	 * back to v_4.
	 */
	public static final  String v_7 = "7.0";
	public static final  String v_6 = "6.0";
	public static final  String v_5 = "5.0";
	public static final  String v_4 = "4.0";
	public static final  String v_3 = "3.0";

}
