/*
 * Repairs and seeds license rows of tctb_license_from for one group. syncData takes a distributed
 * lock so that only one caller at a time does the work. It first deletes duplicate rows per org,
 * group and version, then, for group "38" only, creates the rows still missing for the current
 * version. Those rows are copied from the newest earlier version that holds status B or C rows,
 * or, for versions not starting with 4 to 7, from tctb_license as version 3.0. Any other org of
 * the org tree that has a bastax_taxorg record gets a status A row.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.util.TreeUtils;

public class TaxcLicenseDataSynService {
	private static Log logger = LogFactory.getLog(TaxcLicenseDataSynService.class);
	private static String TCTB_LICENSE_FROM = "tctb_license_from";
	
	/**
	 * Deletes every license row whose group is 0, without taking the lock that syncData uses.
	 */
	public static void delDate() {
		DeleteServiceHelper.delete(TCTB_LICENSE_FROM, new QFilter[] {new QFilter("group",QCP.equals,0)});
	}
	
	/**
	 * If tryLock fails, the call only logs and returns, so a concurrent run is skipped rather than
	 * waited for; the duplicate cleanup always runs before the seeding.
	 */
	public static void syncData(String ver,String group) {
		DLock lock = null;
		try {
			lock = DLock.create("taxc/license/syncData");
			boolean getLock = lock.tryLock();
			if (getLock) {
				deleteData();
				sysData(group);
			} else {
				logger.info("TaxcLicenseDataSynBusiness.syncData没有拿到锁！");
			}
		} finally {
			if (lock != null) 
				lock.unlock();
		}
	}
	
	/**
	 * Keeps one row per org, group and version and removes the others with a single SQL delete on
	 * the taxc route.
	 */
	private static void deleteData() {
		StringBuilder existSql = new StringBuilder();
		// Finds orgs that have at least two rows with the same group and version; if there are
		// none, the method returns before the second query.
		existSql.append("select forgid from t_tctb_license_from group by forgid,fgroupid,fver"
				+ " having count(1)>1");
		Set<Long> orgIds = new HashSet<>(10);
		try (DataSet dataSet = DB.queryDataSet(TaxcLicenseDataSynService.class.getName(), 
				DBRoute.of("taxc"), existSql.toString())) {
			if (dataSet == null || !dataSet.hasNext()) {
				return;
			}
			for (Row row : dataSet) {
				orgIds.add(row.getLong("forgid"));
			}
		}
		if (orgIds.size() == 0) {
			return;
		}
		SqlBuilder querySql = new SqlBuilder();//组装查询需要删除的id
		querySql.append(" select fid ,forgid ,fgroupid ,fver FROM t_tctb_license_from  where ");
		// All rows of those orgs are read, sorted so that within each key the row with the highest
		// licensestatus comes first.
		querySql.appendIn("forgid",orgIds.toArray()).append(" order by forgid,fgroupid,fver,flicensestatus desc");
		List<Object> deleteIds = new ArrayList<>(100);
		Map<String,Object> retainIdMap = new HashMap<>(100);
		try (DataSet dataSet = DB.queryDataSet(TaxcLicenseDataSynService.class.getName(), 
				DBRoute.of("taxc"), querySql)) {
			for (Row row : dataSet) {
				String groupKey = String.format("%s_%s_%s",
						row.getString("forgid"),row.getString("fgroupid"),row.getString("fver"));
				Object value = retainIdMap.get(groupKey);
				// The first row seen for a key is retained and later ones are marked for deletion.
				// Example: org 100, group 38 and version 6.0 with rows in status B and A; B sorts
				// first and stays, A is deleted. Keys with a single row are read too, but they are
				// only ever retained.
				if (value == null) {
					retainIdMap.put(groupKey, row.getLong("fid"));
				} else {
					deleteIds.add(row.getLong("fid"));
				}
			}
		}
		if (!deleteIds.isEmpty()) {
			SqlBuilder deleteSql = new SqlBuilder();
			deleteSql.append(" delete from t_tctb_license_from where ");
			deleteSql.appendIn("fid", deleteIds);
			DB.execute(DBRoute.of("taxc"), deleteSql);
			logger.info("TaxcLicenseDataSynBusiness.deleteData,deleteIds:{}", deleteIds.toString());
		}
	}
	
	/**
	 * Any nodeId other than "38" stops here. The leading digit of the current version picks the
	 * start of the fallback chain; for a version starting with 6, rows come from 5.0, else 4.0,
	 * else 3.0.
	 */
	private static void sysData(Object nodeId) {
		if (null == nodeId || !"38".equals(nodeId.toString()))
			return;
		
		String version = TaxcLicensePurchaseService.getVersion();
		
		if (version.startsWith("7")) {
			DynamicObjectCollection history_data = queryHistoryV7Data(nodeId);
			saveData(history_data,nodeId,version);
		} else if (version.startsWith("6")) {
			DynamicObjectCollection history_data = queryHistoryV6Data(nodeId);
			saveData(history_data,nodeId,version);
		} else if (version.startsWith("5")) {
			DynamicObjectCollection history_data = queryHistoryV5Data(nodeId);
			saveData(history_data,nodeId,version);
		} else if (version.startsWith("4")) {
			DynamicObjectCollection history_data = queryHistoryV4Data(nodeId);
			saveData(history_data,nodeId,version);
		} else {
			// Other versions build 3.0 rows from tctb_license rows whose status is not "1", with
			// social codes looked up in bastax_taxorg by id string.
			DynamicObjectCollection tctb = QueryServiceHelper.query("tctb_license", 
					"orgfield,licensestatus,activeuserid,canceluserid,activedate,canceldate",
					new QFilter[] {new QFilter("status",QCP.not_equals,"1")});
			DynamicObjectCollection dos = TreeUtils.getOrgLists();
			DynamicObjectCollection doc1 = QueryServiceHelper.query("bastax_taxorg", "id,unifiedsocialcode", null);
			Map<String,DynamicObject> doc = new HashMap<>();
			for (DynamicObject d : doc1) {
				doc.put(d.getString("id"), d);
			}
			sysData3(nodeId,doc,tctb,dos);
		}
	}
	
	/**
	 * map holds the orgs that already have a 3.0 row in the group and receives each new row, so an
	 * org that is listed twice, or in both sources, is added only once. tctb rows are added even
	 * without a bastax_taxorg record, and org-tree rows require one.
	 */
	private static void sysData3(Object nodeId,Map<String,DynamicObject> doc,
			DynamicObjectCollection tctb,DynamicObjectCollection dos) {
		if (null == nodeId) return;
		
		DynamicObjectCollection result = QueryServiceHelper.query(TCTB_LICENSE_FROM, 
				"orgid", 
				new QFilter[] {new QFilter("group",QCP.equals,Integer.parseInt((String)nodeId)),
						new QFilter("ver",QCP.equals,"3.0")});
		Map<String,DynamicObject> map = new HashMap<>();
		for (DynamicObject d : result) {
			map.put(d.getString("orgid"), d);
		}
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject r : tctb) {
			DynamicObject temp = map.get(r.getString("orgfield"));
			if (null == temp) {
				DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(TCTB_LICENSE_FROM));
				d.set("orgid", r.getString("orgfield"));
				map.put(r.getString("orgfield"), d);
				d.set("group", nodeId);
				d.set("ver","3.0");
				if (null != doc.get(r.getString("orgfield")))
					d.set("unifiedsocialcode",doc.get(r.getString("orgfield")).get("unifiedsocialcode"));
				// Status, user and date fields are copied only for group "34"; every other group
				// gets status A.
				if ("34".equals(nodeId)) {
					d.set("licensestatus", r.get("licensestatus"));
					d.set("activeuserid", r.get("activeuserid"));
					d.set("canceluserid", r.get("canceluserid"));
					d.set("activedate", r.get("activedate"));
					d.set("canceldate", r.get("canceldate"));
				} else {
					d.set("licensestatus","A");
				}
				d.set("password","");
				list.add(d);
			}
		}
		for (DynamicObject r : dos) {
			DynamicObject temp = map.get(r.getString("id"));
			if (null == temp && null != doc.get(r.getString("id"))) {
				DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(TCTB_LICENSE_FROM));
				d.set("orgid", r.getString("id"));
				map.put(r.getString("id"), d);
				d.set("group", nodeId);
				d.set("unifiedsocialcode", doc.get(r.getString("id")).get("unifiedsocialcode"));
				d.set("licensestatus","A");
				d.set("ver","3.0");
				d.set("password","");
				list.add(d);
			}
		}
		if (list.size() > 0) {
			SaveServiceHelper.save(list.toArray(new DynamicObject[1]));
		}
	}

	/**
	 * Each queryHistory method tries one earlier version and, when that version has no rows,
	 * delegates to the next lower one, ending at 3.0.
	 */
	private static DynamicObjectCollection queryHistoryV7Data(Object nodeId) {
		DynamicObjectCollection doc_ver_6 = queryDataByVer(nodeId,"6.0");
		if (doc_ver_6.size() > 0) return doc_ver_6;
		return queryHistoryV6Data(nodeId);
	}
	
	
	private static DynamicObjectCollection queryHistoryV6Data(Object nodeId) {
		DynamicObjectCollection doc_ver_5 = queryDataByVer(nodeId,"5.0");
		if (doc_ver_5.size() > 0) return doc_ver_5;
		return queryHistoryV5Data(nodeId);
	}
	
	private static DynamicObjectCollection queryHistoryV5Data(Object nodeId) {
		DynamicObjectCollection doc_ver_4 = queryDataByVer(nodeId,"4.0");
		if (doc_ver_4.size() > 0) return doc_ver_4;
		return queryHistoryV4Data(nodeId);
	}
	
	private static DynamicObjectCollection queryHistoryV4Data(Object nodeId) {
		DynamicObjectCollection doc_ver_3 = queryDataByVer(nodeId,"3.0");
		if (doc_ver_3.size() > 0) return doc_ver_3;
		// With no history at all, an empty collection is returned, so saveData still creates
		// status A rows for the org tree.
		return new DynamicObjectCollection();
	}
	
	/**
	 * Only status B and C rows count as history, so a version that holds only status A rows is
	 * passed over.
	 */
	private static DynamicObjectCollection queryDataByVer(Object nodeId,String ver) {
		DynamicObjectCollection docs = QueryServiceHelper.query(TCTB_LICENSE_FROM, 
				"orgid,unifiedsocialcode,licensestatus,activeuserid,canceluserid,activedate,canceldate,ver", 
				new QFilter[] {
						new QFilter("group",QCP.equals,Integer.parseInt((String)nodeId)),
						new QFilter("ver",QCP.in,new String[] {ver}),
						new QFilter("licensestatus",QCP.in,new String[] {"B","C"})});
		return docs;
	}
	
	/**
	 * Works like sysData3 but for the given version. Orgs that already have a row for the group
	 * and version are skipped, and history rows are copied with their status, users and dates
	 * under the new version. Remaining org-tree orgs with a bastax_taxorg record are added in
	 * status A.
	 */
	private static void saveData(DynamicObjectCollection tctb,Object nodeId,String ver) {
		DynamicObjectCollection doc1 = QueryServiceHelper.query("bastax_taxorg", "id,unifiedsocialcode", null);
		Map<String,DynamicObject> doc = new HashMap<>();
		for (DynamicObject d : doc1) {
			doc.put(d.getString("id"), d);
		}
		DynamicObjectCollection dos = TreeUtils.getOrgLists();
		DynamicObjectCollection result = QueryServiceHelper.query(TCTB_LICENSE_FROM, 
				"orgid", 
				new QFilter[] {new QFilter("group",QCP.equals,Integer.parseInt((String)nodeId)),
						new QFilter("ver",QCP.equals,ver)});
		Map<String,DynamicObject> map = new HashMap<>();
		for (DynamicObject d : result) {
			map.put(d.getString("orgid"), d);
		}
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject r : tctb) {
			DynamicObject temp = map.get(r.getString("orgid"));
			if (null == temp) {
				DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(TCTB_LICENSE_FROM));
				d.set("orgid", r.getString("orgid"));
				map.put(r.getString("orgid"), d);
				d.set("group", nodeId);
				d.set("ver",ver);
				d.set("unifiedsocialcode",r.getString("unifiedsocialcode"));
				d.set("licensestatus", r.get("licensestatus"));
				d.set("activeuserid", r.get("activeuserid"));
				d.set("canceluserid", r.get("canceluserid"));
				d.set("activedate", r.get("activedate"));
				d.set("canceldate", r.get("canceldate"));
				d.set("password","");
				list.add(d);
			}
		}
		for (DynamicObject r : dos) {
			DynamicObject temp = map.get(r.getString("id"));
			if (null == temp && null != doc.get(r.getString("id"))) {
				DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(TCTB_LICENSE_FROM));
				d.set("orgid", r.getString("id"));
				map.put(r.getString("id"), d);
				d.set("group", nodeId);
				d.set("unifiedsocialcode", doc.get(r.getString("id")).get("unifiedsocialcode"));
				d.set("licensestatus","A");
				d.set("ver",ver);
				d.set("password","");
				list.add(d);
			}
		}
		// Nothing is saved when every org already has a row; otherwise all new rows go in one save
		// call.
		if (list.size() > 0) {
			SaveServiceHelper.save(list.toArray(new DynamicObject[1]));
		}
	}

}
