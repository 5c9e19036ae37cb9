/*
 * Loads itp_proviston_item records whose number is in the given collection, reading only their
 * number and name fields.
 */
package kd.taxc.tctb.business.provision;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProvisionItemBusiness {
	public static DynamicObject[] getByNumbers(Collection<String> number) {
		QFilter q = new QFilter("number", "in", number);
		return BusinessDataServiceHelper.load("itp_proviston_item", "number,name", new QFilter[] { q });
	}
}
