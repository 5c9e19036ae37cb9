/*
 * Checks OrgMapRelationService's static filters on mapping documents built in memory. The filters
 * work by effective period, by tax category, and by bill status together with the enable flag.
 * Entries are either child rows of "entryentity" or flat fields named "entryentity.x". Both the
 * array and the collection forms of the filters are exercised.
 */
package kd.taxc.tctb.business.orgmap;

import static kd.taxc.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class OrgMapRelationServiceTest {
    /**
     * February 2024 is a leap month, so the period ends on the 29th.
     */
    private static final Date FEB1 = date("2024-02-01");
    private static final Date FEB29 = date("2024-02-29");

    private static DynamicObjectCollection coll(DynamicObject... rows) {
        // Wraps the given rows in a new collection through an instance initialiser.
        return new DynamicObjectCollection() {{ addAll(List.of(rows)); }};
    }

    @Test
    void filterEffectiveKeepsDocumentsWithEntriesInPeriod() {
        DynamicObject doc = obj("m");
        // starts at 10:00 on the period's last day (cut to the day), no end (open)
        DynamicObject in = row(doc, "entryentity", "startdate", new Date(FEB29.getTime() + 36_000_000L), "enddate", null);
        // This entry ends on 31 January, before the period starts. It is removed from doc, leaving
        // only in, as the later assertion shows.
        row(doc, "entryentity", "startdate", date("2023-01-01"), "enddate", date("2024-01-31"));
        DynamicObject out = obj("m");
        // out's only entry starts after the period ends, so the whole document is dropped.
        row(out, "entryentity", "startdate", date("2024-03-01"), "enddate", date("2024-12-31"));
        DynamicObject[] kept = OrgMapRelationService.filterEffective(new DynamicObject[]{doc, out}, FEB1, FEB29);
        assertArrayEquals(new DynamicObject[]{doc}, kept);
        assertEquals(List.of(in), doc.getDynamicObjectCollection("entryentity"));

        // An end date equal to the period start still counts as effective.
        DynamicObject flatIn = obj("m", "entryentity.startdate", date("2024-01-01"), "entryentity.enddate", FEB1);
        DynamicObject flatOut = obj("m", "entryentity.startdate", date("2023-01-01"), "entryentity.enddate", date("2024-01-31"));
        assertEquals(List.of(flatIn), OrgMapRelationService.filterEffective(coll(flatIn, flatOut), FEB1, FEB29));
        assertTrue(OrgMapRelationService.validateIsEffective(flatIn, FEB1, FEB29));
        assertFalse(OrgMapRelationService.validateIsEffective(flatOut, FEB1, FEB29));
    }

    @Test
    void categoryAndStatusFilters() {
        // Category 34 matches "12,34" and the blank category, but not "134", so listed values are
        // matched whole.
        DynamicObject listed = obj("m", "entryentity.taxcategory", "12,34");
        DynamicObject blank = obj("m", "entryentity.taxcategory", "");
        DynamicObject other = obj("m", "entryentity.taxcategory", "134");
        assertEquals(List.of(listed, blank), OrgMapRelationService.filtercategory(coll(listed, blank, other), 34L));

        // Only status C with enable true is kept. Either enable false or status A drops the
        // document.
        DynamicObject ok = obj("m", "status", "C", "enable", true);
        DynamicObject off = obj("m", "status", "C", "enable", false);
        DynamicObject saved = obj("m", "status", "A", "enable", "1");
        assertEquals(List.of(ok), OrgMapRelationService.filterBillStatusAndStatus(coll(ok, off, saved)));
        assertArrayEquals(new DynamicObject[]{ok}, OrgMapRelationService.filterBillStatusAndStatus(new DynamicObject[]{ok, off, saved}));
    }
}
