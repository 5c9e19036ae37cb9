/*
 * Seeds licence rows, runs TaxcLicenseBusiness.syncData or delDate, and compares the whole licence
 * table as text lines. setUp empties the licence, org and tax-org stores before each test, so each
 * expected list holds only the rows that the test made or that the call produced.
 */
package kd.taxc.tctb.business.org;

import static kd.taxc.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.*;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseBusiness;

class LicenseDataSyncTest {
    private static final String LIC = "tctb_license_from";

    @BeforeEach
    void setUp() {
        clear(LIC, "bos_org", "bastax_taxorg");
    }

    private static void lic(long org, Object group, String ver, String status) {
        // The code is "U" plus the org id, so org 2 gets "U2" and every expected line shows which
        // org a row belongs to.
        save(LIC, "orgid", org, "group", group, "ver", ver, "licensestatus", status, "unifiedsocialcode", "U" + org);
    }

    /** "org group ver status code" of every row. */
    private static List<String> rows() {
        // Expected lists follow this order: org, then group, then version as text from highest to
        // lowest.
        return Arrays.stream(BusinessDataServiceHelper.load(LIC, "id", null, "orgid asc, group asc, ver desc"))
                .map(r -> r.getLong("orgid") + " " + r.getLong("group") + " " + r.getString("ver") + " "
                        + r.getString("licensestatus") + " " + r.getString("unifiedsocialcode"))
                .collect(Collectors.toList());
    }

    @Test
    void syncCopiesNewestEarlierVersionInUseOnceAndGivesTaxOrgsFreeRows() {
        lic(2, 38L, "6.0", "B");
        lic(2, 38L, "5.0", "C");
        lic(3, 38L, "5.0", "B");
        lic(4, 38L, "6.0", "A");
        save("bos_org", "id", 5L);
        save("bastax_taxorg", "id", 5L, "org", 5L, "unifiedsocialcode", "U5");
        // Only org 2, whose 6.0 row is in use, gains a 7.0 row with status B. Orgs 3 and 4 gain
        // nothing. Tax org 5, which has no rows, gets a free 7.0 row carrying its code U5.
        TaxcLicenseBusiness.syncData("38");
        List<String> synced = List.of("2 38 7.0 B U2", "2 38 6.0 B U2", "2 38 5.0 C U2", "3 38 5.0 B U3",
                "4 38 6.0 A U4", "5 38 7.0 A U5");
        assertEquals(synced, rows());
        // A second run must leave the table exactly as the first run left it.
        TaxcLicenseBusiness.syncData("38");
        assertEquals(synced, rows());
    }

    @Test
    void duplicatesKeepHighestStatusPerOrgGroupAndVersion() {
        lic(1, 38L, "7.0", "A");
        lic(1, 38L, "7.0", "C");
        lic(1, 38L, "7.0", "B");
        lic(1, 38L, "6.0", "A");
        lic(1, 34L, "7.0", "A");
        lic(2, 38L, "6.0", "B");
        // A sync for group 34 still folds org 1's three group 38 version 7.0 rows into the one
        // with status C, and leaves the other rows as they were.
        TaxcLicenseBusiness.syncData("34");
        assertEquals(List.of("1 34 7.0 A U1", "1 38 7.0 C U1", "1 38 6.0 A U1", "2 38 6.0 B U2"), rows());
    }

    @Test
    void delDateDropsGroupZeroRows() {
        lic(1, 0L, "7.0", "A");
        lic(1, 38L, "7.0", "A");
        // Only the group 0 row is removed.
        TaxcLicenseBusiness.delDate();
        assertEquals(List.of("1 38 7.0 A U1"), rows());
    }
}
