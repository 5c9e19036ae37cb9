package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.license.api.LicenseCheckResult;

/**
 * Stand-in for the platform's licence server. It ALWAYS REFUSES: no group or module is licensed,
 * nothing is purchased (0), no module is listed and no product is registered. The mode (3) and the
 * product version ("7.0") are fixed. Nothing can change these answers.
 */
public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkPerformGroup(String groupCode) {
        return new LicenseCheckResult(Boolean.FALSE, "No licence for group " + groupCode + ".");
    }

    public static LicenseCheckResult checkLicenseModules(String appId) {
        return new LicenseCheckResult(Boolean.FALSE, "No licence for application " + appId + ".");
    }

    public static int getTotalNumber(String groupId) {
        return 0;
    }

    public static Set<String> getLicenseModules() {
        return Collections.emptySet();
    }

    public static List<Map<String, String>> getProductInfos() {
        return Collections.emptyList();
    }

    public static int getModeType() {
        return 3;
    }

    public static String getProductVersion() {
        return "7.0";
    }
}
