package kd.bos.servicehelper.operation;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform: runs a form operation. "save" saves; "audit" sets billstatus "C", the
 * auditor (current user) and the audit date, then saves. Other operations are not rebuilt.
 */
public class OperationServiceHelper {

    public static void executeOperate(String operation, String entityName, DynamicObject[] objects, OperateOption option) {
        if ("audit".equals(operation)) {
            for (DynamicObject object : objects) {
                object.set("billstatus", "C");
                object.set("auditor", RequestContext.get().getCurrUserId());
                object.set("auditdate", new Date());
            }
        } else if (!"save".equals(operation)) {
            throw new UnsupportedOperationException("operation not in the stand-in: " + operation);
        }
        SaveServiceHelper.save(objects);
    }
}
