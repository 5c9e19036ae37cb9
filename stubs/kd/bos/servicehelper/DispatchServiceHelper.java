package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform: a call to another application's service. Those applications are not
 * rebuilt; the call is logged with its arguments and answers null.
 */
public class DispatchServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(DispatchServiceHelper.class);

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        LOGGER.info("invokeBizService {}/{}/{}.{} {}", cloudId, appId, serviceName, methodName, Arrays.deepToString(params));
        return null;
    }
}
