/*
 * Tests TaxcLicenseBusiness against rows saved through TestData. Licence rows in tctb_license_from
 * carry org, group, status and version; group and app rows are kept apart from them. Each test
 * starts from emptied tables and saves only its own rows with lic or save. It then checks counts,
 * refusal messages or lookups. Every check asserted here refuses, and the purchased quantity reads
 * 0.
 */
package kd.taxc.tctb.business.taxclicense;

import static kd.taxc.TestData.clear;
import static kd.taxc.TestData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.api.LicenseCheckResult;

/** Licence figures and checks; the licence server stand-in refuses everything (0 purchased). */
class TaxcLicenseBusinessTest {
    /**
     * Expected msg from check when the org has no status B row of the current version. It is
     * compared character for character.
     */
    static final String NO_ROW = "当前组织未分配许可，请先申请许可。";

    @BeforeEach
    void setUp() {
        // Emptied before each test, so counts and lookups see only that test's rows.
        clear("tctb_license_from", "tctb_license_group", "bos_devportal_bizapp");
    }

    /**
     * Saves one licence row. Its status and ver decide whether it counts as used: only status B
     * rows of version 7.0 count.
     */
    static DynamicObject lic(long org, long group, String status, String ver) {
        return save("tctb_license_from", "orgid", org, "group", group, "licensestatus", status, "ver", ver);
    }

    /** The used count of a group is its "B" rows of the current version only. */
    @Test
    void figuresShowRefusalAndCountCurrentUsedRows() {
        // Of these five rows only orgs 1 and 2 count for group 38. Org 3 is in status C, org 4 is
        // on version 6.0 and org 5 is in group 34.
        lic(1, 38, "B", "7.0");
        lic(2, 38, "B", "7.0");
        lic(3, 38, "C", "7.0");
        lic(4, 38, "B", "6.0");
        lic(5, 34, "B", "7.0");
        save("tctb_license_group", "id", 38L, "number", "tcvat", "name", "TAXB");
        save("bos_devportal_bizapp", "id", "app1", "number", "TCVAT", "name", "VAT");

        // 2 is the two used rows traced above.
        assertEquals(2, TaxcLicenseBusiness.getLicenseEmpowerQuantity("38"));
        assertEquals(0, TaxcLicenseBusiness.getLicensePurchaseQuantity("38"));
        // 7.0 is the current version, the one the used count filters on.
        assertEquals("7.0", TaxcLicenseBusiness.getLicenseVersion());
        assertTrue(TaxcLicenseBusiness.isQuotationMode());
        assertFalse(TaxcLicenseBusiness.isFeaturesPurchaseQuantityByNodeId("3902"));
        assertTrue(TaxcLicenseBusiness.getAppPurchaseQuantity().isEmpty());
        Map<String, Object> info = TaxcLicenseBusiness.getTaxcLicenseInfo();
        // pro pairs the purchased total (0) with the used count of group 38 (2); each advance
        // feature reports 0.
        assertEquals(Map.of("total", 0, "used", 2), info.get("pro"));
        assertEquals(Map.of("txft", 0, "txcd", 0, "qhzdsy", 0, "tctsa", 0, "tam", 0), info.get("advance"));
    }

    @Test
    void licenseReduceVoidsNothingWhileNothingIsPurchased() {
        DynamicObject used = lic(1, 38, "B", "7.0");
        // The row is read back by id afterwards to show that licenseReduce left it in status B.
        TaxcLicenseBusiness.licenseReduce();
        assertEquals("B", TaxcLicenseBusiness.queryTaxLicenseByIds(List.of(used.getLong("id")))[0].getString("licensestatus"));
    }

    /** The feature of TCDRS (TXFT) is not listed for 7.0: the message names it. */
    @Test
    void checkTxftPerformGroupNamesFeatureOrAsksTheServer() {
        LicenseCheckResult unlisted = TaxcLicenseBusiness.checkTxftPerformGroup("TCDRS");
        assertFalse(unlisted.getHasLicense());
        assertEquals("请购买计税底稿特性许可", unlisted.getMsg());
        // These app numbers reach the licence query and get its refusal naming a group: TSDCS
        // gives TXCD and tcvat gives TAXB.
        assertEquals("No licence for group TXCD.", TaxcLicenseBusiness.checkTxftPerformGroup("TSDCS").getMsg());
        assertEquals("No licence for group TAXB.", TaxcLicenseBusiness.checkTxftPerformGroup("tcvat").getMsg());
    }

    @Test
    void checkRefusesOrgWithoutUsedRowWithItsOwnMessage() {
        lic(1, 38, "B", "7.0");
        lic(2, 38, "C", "7.0");
        lic(3, 38, "B", "6.0");
        // Org 2 has only a C row and org 3 only a 6.0 row, so both are refused with NO_ROW.
        for (long org : new long[]{2, 3}) {
            Map<String, Object> refused = TaxcLicenseBusiness.check(org, "tcvat");
            assertEquals(Boolean.FALSE, refused.get("hasLicense"));
            assertEquals(NO_ROW, refused.get("msg"));
        }
        // Org 1 passes the row check but is still refused, this time with the group message.
        Map<String, Object> licensed = TaxcLicenseBusiness.check(1L, "tcvat");
        assertEquals(Boolean.FALSE, licensed.get("hasLicense"));
        assertEquals("No licence for group TAXB.", licensed.get("msg"));
    }

    @Test
    void checkBatchAnswersEveryOrgAcrossChunks() {
        lic(1, 38, "B", "7.0");
        List<Long> orgs = new ArrayList<>();
        // 1200 orgs, enough that a batch split into chunks must still answer each one.
        for (long i = 1; i <= 1200; i++) {
            orgs.add(i);
        }
        Map<Long, Boolean> result = TaxcLicenseBusiness.checkBatch(orgs, "tcvat");
        assertEquals(1200, result.size());
        assertFalse(result.containsValue(Boolean.TRUE));
        // An empty list gives an empty map.
        assertTrue(TaxcLicenseBusiness.checkBatch(Collections.emptyList(), "tcvat").isEmpty());
    }

    @Test
    void getOrgByAppIdListsOrgsOfTheAppGroupInStatus() {
        lic(1, 38, "B", "7.0");
        lic(2, 38, "C", "7.0");
        lic(3, 38, "B", "6.0");
        lic(4, 34, "B", "7.0");
        // Only org 1 has a B row of version 7.0 in group 38, which tcvat resolves to. Org 3's 6.0
        // row and org 4's group 34 are left out.
        assertEquals(List.of(1L), TaxcLicenseBusiness.getOrgByAppId("tcvat", "B"));
        assertEquals(List.of(2L), TaxcLicenseBusiness.getOrgByAppId("tcvat", "C"));
        // An unknown app number gives an empty list.
        assertTrue(TaxcLicenseBusiness.getOrgByAppId("nosuchapp", "B").isEmpty());
    }

    @Test
    void lookupsFindGroupAndLicencesById() {
        save("tctb_license_group", "id", 38L, "number", "TAXB", "name", "TAXB");
        long a = lic(1, 38, "B", "7.0").getLong("id");
        lic(2, 38, "B", "7.0");
        long c = lic(3, 38, "C", "6.0").getLong("id");
        assertEquals("TAXB", TaxcLicenseBusiness.queryTaxLicenseGroupById(38L).getString("number"));
        DynamicObject[] found = TaxcLicenseBusiness.queryTaxLicenseByIds(List.of(a, c));
        // found holds the rows of a and c, orgs 1 and 3, in that order.
        assertEquals(List.of(1L, 3L), List.of(found[0].getLong("orgid"), found[1].getLong("orgid")));
    }
}
