/*
 * Tests TaxInfoHomeBusiness on tax main records (tctb_tax_main). It covers whether and how a
 * record opens, save-permission and data-lock tips, and lookups by id, org and taxation system. It
 * also covers the latest version and change record per org or main, and auditing. Permissions come
 * from perm_userrole rows for user 10001 and locks from bos_datamutex rows. Each test builds the
 * exact state it checks with grant, lock and main, after setUp empties the tables and saves one
 * org named Org A.
 */
package kd.taxc.tctb.business.taxcmain;

import static kd.taxc.TestData.*;
import static kd.taxc.tctb.business.taxcmain.TaxInfoHomeBusiness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.enums.TaxTypeComboEnum;
import kd.taxc.tctb.common.vo.OpenTaxMainVo;

class TaxInfoHomeBusinessTest {
    /**
     * Permission item ids that grant stores. Tests add them one at a time to switch on view, add
     * and edit rights.
     */
    static final String VIEW = "47150e89000000ac", ADD = "47156aff000000ac", EDIT = "4715a0df000000ac";
    /**
     * Id of the org saved in setUp; every helper ties its rows to it.
     */
    long org;

    @BeforeEach
    void setUp() {
        clear("tctb_tax_main", "bos_org", "perm_userrole", "bos_datamutex", "bos_user", "bos_devportal_bizapp",
                "tctb_tax_change_record", "tctb_tax_ver_normal", "tctb_tax_ver_yhs", "tctb_tax_ver_qtsf", "tctb_tax_ver_xfs", "tctb_tax_ver_hjbhs");
        // The name Org A is what the tip messages are expected to contain.
        org = save("bos_org", "name", "Org A").getLong("id");
    }

    private void grant(String item) {
        // 10001 is the current user id that RequestContext returns, so the grant applies to the
        // user the code checks.
        save("perm_userrole", "user", 10001L, "org", org, "permitem", item);
    }

    private long main(String status, long taxationsys) {
        // Tests pass A for an unaudited main and C for an audited one; taxationsys is stored as
        // given.
        return save("tctb_tax_main", "orgid", org, "billstatus", status, "taxationsys", taxationsys).getLong("id");
    }

    private void lock(long id, Object user) {
        // The lock key is the main's id as text, in group default_netctrl for entity
        // tctb_tax_main.
        save("bos_datamutex", "dataobjid", String.valueOf(id), "groupid", "default_netctrl", "entitykey", "tctb_tax_main", "userid", user);
    }

    private static void assertVo(OpenTaxMainVo vo, boolean open, String tip, OperationStatus status) {
        // Comparing one list reports all three fields at once when any of them differs.
        assertEquals(Arrays.asList(open, tip, status), Arrays.asList(vo.isOpen(), vo.getTipClassify(), vo.getViewStatus()));
    }

    @Test
    void openRefusesMissingRecordViewAndAdd() {
        // Id -1 matches no record, so opening stops with tip exist and no view status.
        assertVo(checkOpenTaxMain(-1L, org), false, "exist", null);
        // No org is passed here, yet getOrgId gives the record's org. With no grant at all the tip
        // is view.
        OpenTaxMainVo vo = checkOpenTaxMain(main("A", 1), null);
        assertVo(vo, false, "view", OperationStatus.EDIT);
        assertEquals(org, vo.getOrgId());
        assertTrue(vo.getTipMessage().contains("Org A"));
        grant(VIEW);
        // With the view right alone a new record is refused with tip addnew, though the status is
        // already ADDNEW.
        assertVo(checkOpenTaxMain(null, org), false, "addnew", OperationStatus.ADDNEW);
        grant(ADD);
        // With both view and add the form opens with no tip.
        assertVo(checkOpenTaxMain(null, org), true, null, OperationStatus.ADDNEW);
    }

    @Test
    void openReadOnlyWithTipForEditAndLockWithoutTipForStatus() {
        grant(VIEW);
        long a = main("A", 1);
        // With only the view right an unaudited main opens read-only (VIEW) with tip edit.
        assertVo(checkOpenTaxMain(a, org), true, "edit", OperationStatus.VIEW);
        grant(EDIT);
        // A lock held by the current user does not stop editing.
        lock(a, 10001L);
        assertVo(checkOpenTaxMain(a, org), true, null, OperationStatus.EDIT);
        clear("bos_datamutex");
        // Another user's lock makes the form read-only with tip mutex, and the message starts with
        // that user's name.
        lock(a, save("bos_user", "name", "Li Lei").getLong("id"));
        OpenTaxMainVo vo = checkOpenTaxMain(a, org);
        assertVo(vo, true, "mutex", OperationStatus.VIEW);
        assertTrue(vo.getTipMessage().startsWith("Li Lei"));
        // An audited (C) main opens read-only with no tip, even with the edit right.
        OpenTaxMainVo audited = checkOpenTaxMain(main("C", 1), org);
        assertVo(audited, true, null, OperationStatus.VIEW);
        assertNull(audited.getTipMessage());
    }

    @Test
    void savePermissionAndDataMutexTips() {
        // Without a grant both checks return a message naming the org, and the edit and add texts
        // differ.
        String edit = checkSavePermission(org, EDIT).get(), add = checkSavePermission(org, ADD).get();
        assertTrue(edit.contains("Org A") && add.contains("Org A"));
        assertNotEquals(edit, add);
        grant(EDIT);
        assertFalse(checkSavePermission(org, EDIT).isPresent());
        // A null org gives no message.
        assertFalse(checkSavePermission(null, ADD).isPresent());
        lock(5L, 10001L);
        // A lock held by the current user raises no tip.
        assertFalse(checkDataMutex(5L, "tctb_tax_main").isPresent());
        lock(6L, 777L);
        // User 777 has no bos_user row, yet the tip must not begin with the text null.
        assertFalse(checkDataMutex(6L, "tctb_tax_main").get().startsWith("null"));
    }

    @Test
    void lookupsOfTaxMainOrgAndApp() {
        // a has taxationsys 1, b has 0; both are unaudited mains of the same org.
        long a = main("A", 1), b = main("A", 0);
        assertEquals(org, getTaxMainInfoById(a).getLong("orgid.id"));
        assertEquals(b, getTaxMainInfo(b).getLong("id"));
        assertEquals(a, queryTaxMainInfoById(a, "id").getLong("id"));
        assertNull(queryTaxMainInfoById(-1L, "id"));
        assertEquals(2, queryTaxMainInfoByOrgId(org, "id").length);
        assertEquals("Org A", queryOrgById(org).getString("name"));
        // With an id given, a is found even under org -1 and system 0, so those arguments do not
        // narrow the match.
        assertEquals(a, queryTaxMainByIdAndOrgIdAndTaxationSys(a, -1L, 0L).getLong("id"));
        // Without an id the org and system select the row: system 1 gives a.
        assertEquals(a, queryTaxMainByIdAndOrgIdAndTaxationSys(null, org, 1L).getLong("id"));
        // A null system gives b, the main saved with 0.
        assertEquals(b, queryTaxMainByIdAndOrgIdAndTaxationSys(null, org, null).getLong("id"));
        String app = save("bos_devportal_bizapp", "number", "tctb").getString("id");
        assertEquals(app, getBizappByNum("tctb"));
        // An unknown number gives null.
        assertNull(getBizappByNum("none"));
    }

    @Test
    void maxVersionsAndLastChangeRecords() {
        TaxTypeComboEnum zzs = TaxTypeComboEnum.ZZS;
        // No version rows yet gives 0.
        assertEquals(0L, getMaxVer(zzs, org));
        // Saved out of order, so the maximum must come from comparing and not from the last row
        // saved.
        for (long v : new long[]{1, 3, 2}) {
            save("tctb_tax_ver_normal", "org", org, "taxtype", "zzs", "ver", v);
        }
        // A row of another tax type and a row of another org, neither of which may count for org's
        // zzs maximum.
        save("tctb_tax_ver_normal", "org", org, "taxtype", "qysds", "ver", 9L);
        save("tctb_tax_ver_normal", "org", 2L, "taxtype", "zzs", "ver", 7L);
        assertEquals(3L, getMaxVer(zzs, org));
        assertEquals(3L, getMaxVerMap(zzs, List.of(org)).get(org).get().getLong("ver"));
        Map<Long, Optional<DynamicObject>> vers = getMaxVerMap(zzs, List.of(org, 2L, 3L));
        // Org 3 has no rows and is left out of the map, so its size is 2.
        assertEquals(List.of(3L, 7L, 2), List.of(vers.get(org).get().getLong("ver"), vers.get(2L).get().getLong("ver"), vers.size()));
        assertTrue(getMaxVerMap(zzs, List.of(3L)).isEmpty());
        // Main 11's qysds record is created later yet is not picked, so only zzs records count. Of
        // those the later one wins, giving start 2023-07-01.
        change("11", "zzs", "2023-01-01", "2023-02-01");
        change("11", "zzs", "2023-06-01", "2023-07-01");
        change("11", "qysds", "2024-01-01", "2024-01-01");
        change("12", "zzs", "2020-01-01", "2020-01-01");
        assertEquals(date("2023-07-01"), getLastChangeRecordMap(List.of(11L)).get("11").get().getDate("taxstartdate"));
        Map<String, Optional<DynamicObject>> both = getLastChangeRecordMap(List.of(11L, 12L, 13L));
        assertEquals(date("2023-07-01"), both.get("11").get().getDate("taxstartdate"));
        // Main 13 has no records and is left out. Keys are the main ids as text.
        assertEquals(2, both.size());
    }

    private static void change(String main, String type, String created, String start) {
        save("tctb_tax_change_record", "maintableid", main, "taxtype", type, "createdate", date(created), "taxstartdate", date(start));
    }

    @Test
    void auditJobAuditsTaxMainsAndSavesVersions() {
        // An unsaved main in status B with one enabled zzs category row ending 2030-12-31.
        DynamicObject m = obj("tctb_tax_main", "orgid", org, "billstatus", "B");
        row(m, "categoryentryentity", "taxtype", "zzs", "enable", "1", "deadline", "aysb", "taxenddate", date("2030-12-31"));
        long a = save(m).getLong("id");
        // The audit sets status C and writes the first zzs version, so the maximum version becomes
        // 1.
        doAuditJob(List.of(a));
        assertEquals("C", getTaxMainInfo(a).getString("billstatus"));
        assertEquals(1L, getMaxVer(TaxTypeComboEnum.ZZS, org));
    }

    /**
     * Saves a version of org o with one change row: taxenddate going from before to after, or
     * enable when after is null.
     */
    private void zzsVer(long o, String type, String before, String after) {
        DynamicObject v = obj("tctb_tax_ver_normal", "org", o, "taxtype", type);
        row(v, "entryentity", "modifycontexttitleysjbs", after == null ? "enable" : "taxenddate", "modifycontexbefore", before, "modifycontexafter", after);
        save(v);
    }

    @Test
    void zzsVersionsByTime() {
        // Org's zzs versions set the end date to 2018-01-01, move it to 2023-05-01, then clear it,
        // plus one enable change. A qysds version and another org's version follow.
        zzsVer(org, "zzs", null, "2018-01-01");
        zzsVer(org, "zzs", "2018-01-01", "2023-05-01");
        zzsVer(org, "zzs", "2023-05-01", "");
        zzsVer(org, "zzs", null, null);
        zzsVer(org, "qysds", null, "2018-01-01");
        zzsVer(2L, "zzs", null, "2018-01-01");
        // For 2020 only the version moving the end date from 2018-01-01 to 2023-05-01 comes back.
        // The other type, the other org and the enable change do not.
        DynamicObject[] got = TaxVerNomalBusiness.queryZzsRecordVerByTime(org, date("2020-01-01"), date("2020-12-31"));
        assertEquals(1, got.length);
        assertEquals("2023-05-01", got[0].getDynamicObjectCollection("entryentity").get(0).getString("modifycontexafter"));
    }
}
