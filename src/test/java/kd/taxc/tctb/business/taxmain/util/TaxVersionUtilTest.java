/*
 * Tests TaxVersionUtil, which snapshots a tax main's categories into version rows per tax type.
 * For zzs it writes tctb_tax_ver_normal with one row per field holding before and after texts and
 * codes. For yhs it writes tctb_tax_ver_yhs, copying the main's yhs entry rows. setUp saves one
 * main of org 1 with an enabled zzs category ending 2030-12-31; vers and rows read the stored
 * versions back for comparison.
 */
package kd.taxc.tctb.business.taxmain.util;

import static kd.taxc.TestData.*;
import static kd.taxc.tctb.business.taxmain.util.TaxVersionUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TaxVersionUtilTest {
    /**
     * Kept so that tests can edit and resave the same main.
     */
    DynamicObject main;
    long id;

    @BeforeEach
    void setUp() {
        clear("tctb_tax_main", "tctb_tax_change_record", "tctb_tax_ver_normal", "tctb_tax_ver_yhs", "tctb_tax_ver_qtsf", "tctb_tax_ver_xfs", "tctb_tax_ver_hjbhs");
        main = obj("tctb_tax_main", "orgid", 1L);
        row(main, "categoryentryentity", "taxtype", "zzs", "enable", "1", "deadline", "aysb", "taxenddate", date("2030-12-31"));
        id = save(main).getLong("id");
    }

    private static DynamicObject[] vers(String form) {
        // Versions of org 1 sorted by ver, so index 0 is the oldest.
        return BusinessDataServiceHelper.load(form, "ver", new QFilter[]{new QFilter("org", "=", 1L)}, "ver asc");
    }

    /** Row field -> {before, after, beforecode, aftercode} of a version. */
    private static Map<String, List<Object>> rows(DynamicObject ver) {
        Map<String, List<Object>> map = new HashMap<>();
        for (DynamicObject r : ver.getDynamicObjectCollection("entryentity")) {
            // Keyed by field name, so a field listed twice keeps only its last row.
            map.put(r.getString("modifycontexttitleysjbs"), Arrays.asList(r.get("modifycontexbefore"),
                    r.get("modifycontexafter"), r.get("modifycontexbeforecode"), r.get("modifycontexaftercode")));
        }
        return map;
    }

    @Test
    void firstVersionRecordsEveryFieldWithEmptyBefore() {
        // With no change record the effective date is 2018-01-01. It becomes the after text of
        // taxenddate, while the real end date sits in the after code.
        assertEquals("2018-01-01", saveTsateTaxLastVersion("", id));
        DynamicObject[] v = vers("tctb_tax_ver_normal");
        assertEquals(1, v.length);
        assertEquals(List.of(1L, "zzs"), List.of(v[0].getLong("ver"), v[0].getString("taxtype")));
        Map<String, List<Object>> r = rows(v[0]);
        // Three field rows: taxenddate, deadline and enable.
        assertEquals(3, r.size());
        assertEquals(Arrays.asList(null, "2018-01-01", null, date("2030-12-31")), r.get("taxenddate"));
        List<Object> deadline = r.get("deadline"), enable = r.get("enable");
        // The before values are null on the first version because nothing came earlier.
        assertEquals(Arrays.asList(null, "aysb", null, "1"), Arrays.asList(deadline.get(0), deadline.get(3), enable.get(0), enable.get(3)));
    }

    @Test
    void newVersionOnlyWhenSomethingChanged() {
        saveTsateTaxLastVersion("", id);
        // Same data a second time, so no second version is written.
        saveTsateTaxLastVersion("", id);
        assertEquals(1, vers("tctb_tax_ver_normal").length);
        // Changing deadline from aysb to ajsb produces version 2.
        main.getDynamicObjectCollection("categoryentryentity").get(0).set("deadline", "ajsb");
        save(main);
        saveTsateTaxLastVersion("", id);
        DynamicObject[] v = vers("tctb_tax_ver_normal");
        assertEquals(2L, v[1].getLong("ver"));
        List<Object> first = rows(v[0]).get("deadline"), second = rows(v[1]).get("deadline");
        // The new version's before text is the previous after text, and its codes go from aysb to
        // ajsb.
        assertEquals(first.get(1), second.get(0));
        assertEquals(List.of("aysb", "ajsb"), second.subList(2, 4));
        assertNotEquals(second.get(0), second.get(1));
    }

    @Test
    void effectiveDateFromLastChangeRecordForEachTaxMain() {
        // Two zzs change records for this main; the one created later supplies 2023-07-01.
        save("tctb_tax_change_record", "maintableid", String.valueOf(id), "taxtype", "zzs", "createdate", date("2023-01-01"), "taxstartdate", date("2023-02-01"));
        save("tctb_tax_change_record", "maintableid", String.valueOf(id), "taxtype", "zzs", "createdate", date("2023-06-01"), "taxstartdate", date("2023-07-01"));
        DynamicObject other = obj("tctb_tax_main", "orgid", 2L);
        row(other, "categoryentryentity", "taxtype", "zzs", "enable", "0", "deadline", "ajsb");
        long otherId = save(other).getLong("id");
        // Each main id maps to its effective date. other has no change record, so it falls back to
        // 2018-01-01.
        assertEquals(Map.of(id, "2023-07-01", otherId, "2018-01-01"), saveTaxLastVersion(List.of(main, other)));
        // The date lands as the after text of taxenddate in org 1's version.
        assertEquals("2023-07-01", rows(vers("tctb_tax_ver_normal")[0]).get("taxenddate").get(1));
        // An empty list saves nothing and gives an empty map.
        assertTrue(saveTaxLastVersion(List.of()).isEmpty());
    }

    @Test
    void nonVatTypeSavesEmptyVersionOnlyWhenLastHadRows() {
        // Replaces the categories with a single yhs one.
        main.getDynamicObjectCollection("categoryentryentity").clear();
        row(main, "categoryentryentity", "taxtype", "yhs", "enable", "1");
        save(main);
        saveTsateTaxLastVersion("", id);
        // No yhs entry rows and no earlier version, so nothing is saved.
        assertEquals(0, vers("tctb_tax_ver_yhs").length);
        row(main, "yhsentity", "taxitem", "contract");
        save(main);
        saveTsateTaxLastVersion("", id);
        // A second call with the same rows adds nothing.
        saveTsateTaxLastVersion("", id);
        DynamicObject[] v = vers("tctb_tax_ver_yhs");
        assertEquals(1, v.length);
        assertEquals("contract", v[0].getDynamicObjectCollection("entryentity").get(0).getString("taxitem"));
        main.getDynamicObjectCollection("yhsentity").clear();
        save(main);
        // Clearing the rows saves one empty version because the last version had rows; repeating
        // the call adds none.
        saveTsateTaxLastVersion("", id);
        saveTsateTaxLastVersion("", id);
        v = vers("tctb_tax_ver_yhs");
        assertEquals(2, v.length);
        assertTrue(v[1].getDynamicObjectCollection("entryentity").isEmpty());
    }
}
