/*
 * Loads the records named by the ids parameter once and runs the platform audit operation on that
 * array. The same array then goes to TaxVersionUtil, so the version step always comes after the
 * audit and sees the objects the audit worked on.
 */
package kd.taxc.tctb.business.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.tctb.business.taxmain.util.TaxVersionUtil;

/**
 * 后台审核纳税主体，并记录其税种版本
 */
public class TaxInfoMainAuditTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // The cast is unchecked, so the element types are whatever the scheduler's caller put in
        // the list.
        List<?> ids = (List<?>) params.get("ids");
        // A null field list is passed to the loader, and the loaded objects are reused by both
        // later steps.
        DynamicObject[] taxMains = BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME, null, new QFilter[]{new QFilter("id", QCP.in, ids)});
        OperationServiceHelper.executeOperate("audit", TaxcMainConstant.ENTITYNAME, taxMains, OperateOption.create());
        // The result of executeOperate is not read, so this step runs for every loaded record.
        TaxVersionUtil.saveTaxLastVersion(Arrays.asList(taxMains));
    }
}
