/*
 * Chooses a message filter data source by message type id, looking up a class name and creating an
 * instance of it through TypesContainer. "DGLTX" and "SBLTX" share one implementation class.
 */
package kd.taxc.tctb.business.message;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class MessageFilterDataSourceFactory {

    /**
     * Filled once by the static block; the shown code only reads it afterwards.
     */
    private static Map<String, String> handlerMap = new HashMap<>();

    static {
        handlerMap.put("DGLTX", "kd.taxc.tctb.business.message.NssbMessageFilterDataSourceImpl");
        handlerMap.put("SBLTX", "kd.taxc.tctb.business.message.NssbMessageFilterDataSourceImpl");
        handlerMap.put("FXLTX", "kd.taxc.tctb.business.message.FxlMessageFilterDataSourceImpl");
        handlerMap.put("TJLTX", "kd.taxc.tctb.business.message.TjMessageFilterDataSourceImpl");
    }

    public static IMessageFilterDataSource createHandler(String typeId) {
        String className = handlerMap.get(typeId);
        // An unregistered type id throws with a localized message instead of returning null.
        if (className == null) {
            throw new RuntimeException(ResManager.loadKDString("对应的接口没有实现", "MessageFilterDataSourceFactory_0", "taxc-tctb-business", new Object[0]));
        }
        // The cast needs the registered class to implement IMessageFilterDataSource, otherwise it
        // fails with ClassCastException.
        return (IMessageFilterDataSource) TypesContainer.createInstance(className);
    }
}
