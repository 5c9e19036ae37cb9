/*
 * Tests the licence apply flow of TaxcLicenseApplyService and TaxcLicenseBusiness on stored data.
 * It covers the checks for a missing unified social code, for licences already held by another
 * bill, and for enough licences. It then covers the status changes an approved bill writes, and
 * the lookups. Helpers save tax organisations, group 38 version 7.0 licence rows, and apply bills
 * whose entries pair an org with a licence id and an apply status. In entries, apply status A
 * activates a licence and B cancels it. Results keyed by bill id use an empty Optional for a pass.
 */
package kd.taxc.tctb.business.taxclicense;

import static kd.taxc.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.license.LicenseGroupUtil;

/** Licence apply bills: validation, approval and lookups, behind the refusing licence server. */
class TaxcLicenseApplyServiceTest {
    /**
     * The exact text that the in-flight checks return for a licence already under application.
     */
    static final String IN_FLIGHT = "所勾选的数据中包含了正在申请中的数据，请勿重复申请。";

    @BeforeEach
    void setUp() {
        clear("tctb_license_from", "tctb_license_apply", "bastax_taxorg");
    }

    static void taxOrg(long org, String code, String enable) {
        // enable is the string "1" or "0", and getOrgMap leaves out orgs with "0".
        DynamicObject o = obj("bastax_taxorg", "id", org, "org", org, "unifiedsocialcode", code, "enable", enable);
        row(o, "entryentity", "entry_taxationsys", 1L);
        save(o);
    }

    static long lic(long org, String status) {
        return save("tctb_license_from", "orgid", org, "group", 38L, "licensestatus", status, "ver", "7.0").getLong("id");
    }

    /** A saved bill of one entry per {org, licenceId, applystatus}. */
    static DynamicObject bill(String no, String status, Object[]... entries) {
        DynamicObject b = obj("tctb_license_apply", "billno", no, "billstatus", status);
        for (Object[] e : entries) {
            row(b, "entryentity", "org", e[0], "group", 38L, "licenseid", e[1], "applystatus", e[2]);
        }
        return save(b);
    }

    static Object[] e(long org, long licence, String applyStatus) {
        return new Object[]{org, licence, applyStatus};
    }

    static long id(DynamicObject o) {
        return o.getLong("id");
    }

    @Test
    void checkUnifiedsocialcodeFlagsBillWhoseOrgHasNoCode() {
        taxOrg(9001, "91A", "1");
        // An empty code counts as missing, so this org's bill is flagged.
        taxOrg(9002, "", "1");
        DynamicObject ok = bill("1", "A", e(9001, 1, "A")), blank = bill("2", "A", e(9002, 2, "A"));
        Map<Long, Optional<String>> result = TaxcLicenseApplyService.checkUnifiedsocialcode(List.of(ok, blank));
        assertTrue(result.get(id(ok)).isEmpty());
        assertTrue(result.get(id(blank)).isPresent());

        // One row without a code is enough to flag the whole array.
        DynamicObject[] rows = {obj("tctb_license_from", "unifiedsocialcode", "91A"), obj("tctb_license_from")};
        assertTrue(TaxcLicenseBusiness.checkUnifiedsocialcode(rows).isPresent());
        assertTrue(TaxcLicenseBusiness.checkUnifiedsocialcode(new DynamicObject[]{rows[0]}).isEmpty());
    }

    @Test
    void checkOnTheWayFlagsBothBillsHoldingOneLicence() {
        // Bill 2, with bill status B, holds licence 7. Bill 3, with status A, holds licence 8.
        DynamicObject stored = bill("2", "B", e(9001, 7, "A"));
        bill("3", "A", e(9002, 8, "A"));
        DynamicObject mine = bill("1", "A", e(9001, 7, "A")), other = bill("4", "A", e(9003, 9, "A"));
        Map<Long, Optional<String>> result = TaxcLicenseApplyService.checkOnTheWay(new ArrayList<>(List.of(mine, other)));
        // Checking mine also flags stored, which was not passed in, because both hold licence 7.
        assertEquals(Optional.of(IN_FLIGHT), result.get(id(mine)));
        assertEquals(Optional.of(IN_FLIGHT), result.get(id(stored)));
        assertTrue(result.get(id(other)).isEmpty());

        assertEquals(Optional.of(IN_FLIGHT), TaxcLicenseBusiness.checkOnTheWay(List.of(7L)));
        // Licence 8 is held only by a status A bill, so it is not in flight.
        assertTrue(TaxcLicenseBusiness.checkOnTheWay(List.of(8L)).isEmpty());
    }

    /** Nothing is purchased: any apply is past the number, a pure cancel passes. */
    @Test
    void checkLicenseEnoughRefusesApplyButPassesPureCancel() {
        long used = lic(9001, "B");
        // Nothing is bought and one row is in use, so applying for one more yields a message
        // giving 0 bought, 1 used, 1 applied and 0 cancelled.
        assertEquals(Optional.of("许可数量不足：已购买0个，已使用1个，本次申请1个，取消0个。"),
                TaxcLicenseBusiness.checkLicenseEnough(38L, 1, 0));
        // With no new applications, the check passes.
        assertTrue(TaxcLicenseBusiness.checkLicenseEnough(38L, 0, 1, 1).isEmpty());
        // An apply entry is refused, while a cancel entry (apply status B) on the used licence
        // passes.
        assertTrue(TaxcLicenseApplyService.checkLicenseEnough(new DynamicObject[]{bill("1", "A", e(9002, 5, "A"))}).isPresent());
        assertTrue(TaxcLicenseApplyService.checkLicenseEnough(new DynamicObject[]{bill("2", "A", e(9001, used, "B"))}).isEmpty());
    }

    @Test
    void syncUpdateTaxLicenseActivatesWithOrgCodeOrCancels() {
        taxOrg(9001, "91A", "1");
        taxOrg(9002, "91B", "1");
        long free = lic(9001, "A"), used = lic(9002, "B");
        // Entry A on the free licence activates it, and entry B on the used licence cancels it.
        TaxcLicenseApplyService.syncUpdateTaxLicense(new DynamicObject[]{bill("1", "B", e(9001, free, "A"), e(9002, used, "B"))});

        DynamicObject[] after = TaxcLicenseBusiness.queryTaxLicenseByIds(List.of(free, used));
        // The lookup's order is not relied on; rows are picked by id.
        DynamicObject on = id(after[0]) == free ? after[0] : after[1], off = on == after[0] ? after[1] : after[0];
        // Activation sets status B, copies the org's code 91A, and records user 10001 and a date.
        assertEquals(List.of("B", "91A", 10001L), List.of(on.getString("licensestatus"), on.getString("unifiedsocialcode"), on.getLong("activeuserid")));
        assertNotNull(on.getDate("activedate"));
        // The password must equal one recomputed from the updated row for group 38.
        assertEquals(LicenseGroupUtil.password(on, "38"), on.getString("password"));
        assertEquals(List.of("C", 10001L), List.of(off.getString("licensestatus"), off.getLong("canceluserid")));
        assertNotNull(off.getDate("canceldate"));
        assertEquals(LicenseGroupUtil.password(off, "38"), off.getString("password"));
    }

    @Test
    void syncUpdateTaxOrgHandsOrgIdsToTaxOrgService() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The assertions read the tax-org service calls from standard error. The finally block
        // restores the stream for later tests.
        System.setErr(new PrintStream(out, true));
        try {
            TaxcLicenseApplyService.syncUpdateTaxOrg(new DynamicObject[]{bill("1", "B", e(9001, 1, "a"), e(9002, 2, "B"))});
        } finally {
            System.setErr(err);
        }
        // Entry status "a" sends B and entry status "B" sends C, with one call per org.
        assertTrue(out.toString().contains("bamp/bastax/TaxOrgUpdateService.updateLicenceStatus [[9001], B]"), out::toString);
        assertTrue(out.toString().contains("bamp/bastax/TaxOrgUpdateService.updateLicenceStatus [[9002], C]"), out::toString);
    }

    @Test
    void lookupsFindBillsInFlightBillsAndEnabledOrgs() {
        // Both bills hold licence 7, but only first has bill status B.
        DynamicObject first = bill("1", "B", e(9001, 7, "A")), second = bill("2", "A", e(9002, 7, "A"));
        DynamicObject[] byIds = TaxcLicenseApplyService.queryTaxLicenseApplyByIds(List.of(id(first), id(second)));
        // The assertion expects bill 2 before bill 1, not the order in which the ids were given.
        assertEquals(List.of("2", "1"), List.of(byIds[0].getString("billno"), byIds[1].getString("billno")));
        DynamicObject[] onTheWay = TaxcLicenseApplyService.queryOnTheWayLicenseApply(List.of(7L));
        assertEquals(1, onTheWay.length);
        // Only the status B bill counts as on the way.
        assertEquals(id(first), id(onTheWay[0]));

        taxOrg(9001, "91A", "1");
        taxOrg(9002, "91B", "0");
        // Org 9002 is disabled, so it is left out of the map's keys.
        assertEquals(List.of(9001L), new ArrayList<>(TaxcLicenseApplyService.getOrgMap(List.of(9001L, 9002L)).keySet()));
    }
}
