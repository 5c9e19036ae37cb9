/*
 * Runs TaxcOrgSaveBusiness.syncTaxLicenseWithLock on tax organisations and then checks that org's
 * group 38 licence rows. taxOrg saves an organisation whose mainland taxation-system entry holds
 * the code. lic seeds rows stamped "OLD", and rows(org) lists them newest version first. Together
 * these show which orgs gained a row, which rows took the new code and which kept the old one.
 */
package kd.taxc.tctb.business.org;

import static kd.taxc.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;

class TaxcOrgSaveBusinessTest {
    private static final String LIC = "tctb_license_from";

    @BeforeEach
    void setUp() {
        clear(LIC, "bastax_taxorg");
    }

    /** A tax organisation (id = org id) whose mainland entry carries the code. */
    private static long taxOrg(String code) {
        long id = DB.genLongId("bos_org");
        // The tax org's id equals its org id, so licence rows keyed by orgid match it.
        DynamicObject org = obj("bastax_taxorg", "id", id, "org", id);
        // The sync reads the code from the entry whose taxation system is the mainland one.
        row(org, "entryentity", "entry_taxationsys", TaxationsysMappingEnum.CHN.getId(), "entry_unifiedsocialcode", code);
        save(org);
        return id;
    }

    private static void lic(long org, String ver, String status) {
        // The "OLD" code marks rows that the sync left untouched.
        save(LIC, "orgid", org, "group", 38L, "ver", ver, "licensestatus", status, "unifiedsocialcode", "OLD");
    }

    /** "ver status group code" of the org's rows, newest version first. */
    private static List<String> rows(long org) {
        return Arrays.stream(BusinessDataServiceHelper.load(LIC, "id", new QFilter[]{new QFilter("orgid", "=", org)},
                "ver desc, licensestatus asc")).map(r -> r.getString("ver") + " " + r.getString("licensestatus") + " "
                + r.getLong("group") + " " + r.getString("unifiedsocialcode")).collect(Collectors.toList());
    }

    @Test
    void savedOrgGetsFreeRowOfCurrentVersionUnlessLockIsHeld() {
        long org = taxOrg("C1");
        // While this lock is held the call adds nothing, as the empty result shows. After unlock
        // the same call adds a free 7.0 row with the code C1.
        DLock held = DLock.create("taxc/license/syncData");
        held.tryLock();
        TaxcOrgSaveBusiness.syncTaxLicenseWithLock(List.of(org));
        held.unlock();
        assertEquals(List.of(), rows(org));
        TaxcOrgSaveBusiness.syncTaxLicenseWithLock(List.of(org));
        assertEquals(List.of("7.0 A 38 C1"), rows(org));
    }

    @Test
    void existingRowsTakeNewCodeExceptInUseAndOldVersionGetsCurrentRow() {
        long older = taxOrg("N1");
        lic(older, "6.0", "A");
        lic(older, "6.0", "B");
        long current = taxOrg("N2");
        lic(current, "7.0", "A");
        long bare = taxOrg("N3");
        // Expected results: older's free 6.0 row takes N1, its in-use row keeps OLD, and older
        // gains a 7.0 row. current's 7.0 row only takes N2. bare gets a new 7.0 row.
        TaxcOrgSaveBusiness.syncTaxLicenseWithLock(List.of(older, current, bare));
        assertEquals(List.of("7.0 A 38 N1", "6.0 A 38 N1", "6.0 B 38 OLD"), rows(older));
        assertEquals(List.of("7.0 A 38 N2"), rows(current));
        assertEquals(List.of("7.0 A 38 N3"), rows(bare));
    }

    @Test
    void goneOrgLosesCodeOnRowsNotInUse() {
        // No tax org is saved for this id. So the free row's code becomes null, while the in-use
        // row keeps OLD.
        long gone = DB.genLongId("bos_org");
        lic(gone, "7.0", "A");
        lic(gone, "6.0", "B");
        TaxcOrgSaveBusiness.syncTaxLicenseWithLock(List.of(gone));
        assertEquals(List.of("7.0 A 38 null", "6.0 B 38 OLD"), rows(gone));
    }
}
