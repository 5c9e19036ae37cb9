/*
 * Reads license rows of the tctb_license_from entity and group rows of tctb_license_group through
 * BusinessDataServiceHelper. Each query builds a QFilter and passes it with a fixed field list to
 * one of two private loaders, which both load the same entity. Most license queries are narrowed
 * to the version returned by TaxcLicensePurchaseService.getVersion(), so they do not see rows of
 * other versions; the id and org lookups are not narrowed this way.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class TaxcLicenseDao {
	/**
	 * Returns rows whose status equals the given code and whose version is the current one; the
	 * and call adds to qFilter itself, so both conditions reach the loader.
	 */
	public static DynamicObject[] loadTaxLicenseFormByStatus(String licensestatus) {
		
	    QFilter qFilter = new QFilter("licensestatus", QCP.equals, licensestatus);
	    qFilter.and(new QFilter("ver", QCP.equals, TaxcLicensePurchaseService.getVersion()));
	    return loadTaxLicenseFormByQfilter(
	                    "id,unifiedsocialcode,activeuserid,canceluserid,activedate,canceldate,"
	    							+ ",group,licensestatus,orgid,ver", qFilter, null);
	  }

	  private static DynamicObject[] loadTaxLicenseFormByQfilter(String selectFields, QFilter qfilter, String orderBy) {
	    return BusinessDataServiceHelper
	                    .load("tctb_license_from", 
	                    		selectFields, 
	                    		new QFilter[] {qfilter}, 
	                    		orderBy);
	  }

	  /**
	   * The caller chooses the fields and the order, and ids is used as an IN list with no version
	   * or status condition.
	   */
	  public static DynamicObject[] queryTaxLicenseByIds(List<Long> ids, String selectFields, String orderBy)
	  {
	    QFilter qFilter = new QFilter("id", QCP.in, ids);

	    return loadTaxLicenseByQfilter(selectFields, qFilter, orderBy);
	  }

	  private static DynamicObject[] loadTaxLicenseByQfilter(String selectFields, QFilter qfilter, String orderBy) {
	    return BusinessDataServiceHelper
	                    .load("tctb_license_from", 
	                    		selectFields, 
	                    		new QFilter[] {qfilter}, 
	                    		orderBy);
	  }
	  
	  /**
	   * Loads every group row with all of its fields, since no filter is passed.
	   */
	  public static DynamicObject[] queryTaxLicenseGroup() {
		  return BusinessDataServiceHelper.load("tctb_license_group", MetadataUtil.getAllSubFieldString("tctb_license_group"), null);
	  }
	  
	  public static DynamicObject queryTaxLicenseGroupById(Long groupid) {
		  return BusinessDataServiceHelper.loadSingle("tctb_license_group", MetadataUtil.getAllSubFieldString("tctb_license_group"), new QFilter[]{new QFilter("id", QCP.equals, groupid)});
	  }
	  
	  /**
	   * Returns only status B rows of the current version in one group; unlike the status query,
	   * this field list includes password.
	   */
	  public static DynamicObject[] queryTaxLicenseByGroupId(Long groupId) {
		  QFilter qFilter = new QFilter("group", QCP.equals, groupId);
		  qFilter.and(new QFilter("licensestatus", QCP.equals, "B"));
		  qFilter.and(new QFilter("ver", QCP.equals, TaxcLicensePurchaseService.getVersion()));
	    return loadTaxLicenseByQfilter(
                "id,unifiedsocialcode,activeuserid,canceluserid,activedate,canceldate,"
                + "password,group,licensestatus,orgid,ver", qFilter, null);
	  }
	  
	  /**
	   * Same as the single-group query, except that group is matched against an IN list.
	   */
	  public static DynamicObject[] queryTaxLicenseByGroupIds(List<Long> groupIds) {
		  QFilter qFilter = new QFilter("group", QCP.in, groupIds);
		  qFilter.and(new QFilter("licensestatus", QCP.equals, "B"));
		  qFilter.and(new QFilter("ver", QCP.equals, TaxcLicensePurchaseService.getVersion()));
	    return loadTaxLicenseByQfilter(
	    		"id,unifiedsocialcode,activeuserid,canceluserid,activedate,canceldate,"
	    		+ "password,group,licensestatus,orgid,ver", qFilter, null);
	  }

	  /**
	   * Returns whole license rows, not only org ids: status, current version and group must all
	   * match, because groupQf is joined into qFilter before loading.
	   */
	  public static DynamicObject[] getLicenseOrgIdByGroupAndstatus(Long groupid,String licensestatus)
	  {
	    QFilter qFilter = new QFilter("licensestatus", QCP.equals,licensestatus);

	    QFilter groupQf =new QFilter("group", QCP.equals,groupid);
	    qFilter.and(new QFilter("ver", QCP.equals, TaxcLicensePurchaseService.getVersion()));

	    return loadTaxLicenseByQfilter(
	    		"id,unifiedsocialcode,activeuserid,canceluserid,activedate,canceldate,password,group,licensestatus,orgid,ver",
	    				qFilter.and(groupQf), null);
	  }

	  /**
	   * Every license row of the given orgs, whatever its group, version or status.
	   */
	  public static DynamicObject[] queryTaxLicenseByOrgIds(List<Long> orgIds) {
	    return loadTaxLicenseByQfilter(
	    		"id,unifiedsocialcode,activeuserid,canceluserid,activedate,canceldate,password,group,licensestatus,orgid,ver",
	    				new QFilter("orgid", QCP.in, orgIds), null);
	  }
}
