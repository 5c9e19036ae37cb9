/*
 * Tests how TaxCalendarListBusiness builds, saves and queries tax calendar records. rule saves
 * enabled rules of one group, category and area. monthlyTaxYear builds an unsaved tax year whose
 * twelve month entries carry dates of some stored year, and the tests check that generated records
 * take the generated year instead. Records read back through saved are ordered by period start, so
 * array positions map to months. Deadlines come from the rule's filing and payment fields, as the
 * dates traced below show. A run with no matching rule, or with a failing rule, saves nothing.
 */
package kd.taxc.tctb.business.taxcalendarlist;

import static kd.taxc.TestData.date;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.YearMonth;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.TestData;

class TaxCalendarListBusinessTest {

    private static final String LIST = "tctb_taxcalendar_list";
    private static final String RULE = "tctb_taxcalendar_rule";
    /**
     * TAXYEAR is the id given to the in-memory tax years, and the generated records point back to
     * it.
     */
    private static final long GROUP = 1L, CATEGORY = 2L, AREA = 3L, TAXYEAR = 100L;

    @BeforeEach
    void clear() {
        // Rules are cleared as well, so rule lookups only see the rules this test saved.
        TestData.clear(LIST, RULE);
    }

    /** An enabled rule of GROUP/CATEGORY/AREA; the pairs add or override fields. */
    private static DynamicObject rule(Object... pairs) {
        DynamicObject rule = TestData.obj(RULE, "enable", "1", "group", GROUP, "taxcategory", CATEGORY,
                "taxareagroup", AREA);
        // Pairs are read as key then value and applied after the defaults, so "enable", "0" or
        // another "taxcategory" overrides them. An odd count throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            rule.set((String) pairs[i], pairs[i + 1]);
        }
        return TestData.save(rule);
    }

    /** A tax year of GROUP/CATEGORY with twelve month entries stored in the given year. */
    private static DynamicObject monthlyTaxYear(int storedYear) {
        DynamicObject taxyear = TestData.obj("taxyear", "id", TAXYEAR, "group", GROUP, "taxcategory", CATEGORY);
        for (int m = 1; m <= 12; m++) {
            // For storedYear 2023 and m 2 the entry runs from 2023-02-01 to 2023-02-28. Year flags
            // of "0" keep both ends in the generated year.
            TestData.row(taxyear, "entryentity", "month", String.valueOf(m), "startyear", "0", "endyear", "0",
                    "startmonthandday", date(YearMonth.of(storedYear, m).atDay(1).toString()),
                    "endmonthandday", date(YearMonth.of(storedYear, m).atEndOfMonth().toString()));
        }
        return taxyear;
    }

    private static DynamicObject[] saved() {
        // With this order, saved()[m - 1] is month m of the first generated year.
        return BusinessDataServiceHelper.load(LIST, "id", null, "skssqq asc");
    }

    private static Set<Long> ids(Object... records) {
        // Ids are compared as sets, so the order of a query's results does not matter.
        return Arrays.stream(records).map(r -> ((DynamicObject) r).getLong("id")).collect(Collectors.toSet());
    }

    @Test
    void generateMakesTwelveMonthlyRecordsPerYearNumberedAndSaved() {
        // Filing type "2" with 0 months and 15 days puts the filing deadline 15 days after period
        // end; for example, 2025-01-31 gives 2025-02-15. Payment type "1" keeps the period end.
        rule("taxcycle", "month", "sbjzrnssdlx", "2", "sbjzry", 0, "sbjzrt", 15, "jkjzrnssdlx", "1");
        Map<String, Object> result = TaxCalendarListBusiness.generateTaxcalendarlistData(
                List.of(monthlyTaxYear(2023)), 2025, 2026);

        assertEquals(true, result.get("isSuccess"));
        // There are 24 records: 12 months for each of 2025 and 2026.
        assertTrue(result.get("message").toString().contains("24"), result.get("message").toString());
        DynamicObject[] saved = saved();
        assertEquals(24, saved.length);
        // Every record gets its own bill number.
        assertEquals(24, Arrays.stream(saved).map(r -> r.getString("billno")).distinct().count());
        for (int m = 1; m <= 12; m++) {
            DynamicObject record = saved[m - 1];
            YearMonth month = YearMonth.of(2025, m);
            assertEquals(2025, record.getInt("periodyear"));
            assertEquals(date(month.atDay(1).toString()), record.getDate("skssqq"));
            assertEquals(date(month.atEndOfMonth().toString()), record.getDate("skssqz"));
            assertEquals(date(month.atEndOfMonth().plusDays(15).toString()), record.getDate("sbjzrq"));
            assertEquals(record.getDate("skssqz"), record.getDate("jkjzrq"));
            // The tax year's group is stored in the taxationsys field.
            assertEquals(List.of("month", TAXYEAR, GROUP, CATEGORY, AREA),
                    List.of(record.getString("taxcycle"), record.getLong("taxyear.id"),
                            record.getLong("taxationsys.id"), record.getLong("taxcategory.id"),
                            record.getLong("taxareagroup.id")));
        }
        // The last record closes the end year, so the year range is inclusive.
        assertEquals(date("2026-12-31"), saved[23].getDate("skssqz"));
    }

    /** Entries kept in a common year generating a leap year, and kept in a leap year generating a common one. */
    @ParameterizedTest
    @CsvSource({"2025, 2028", "2024, 2026"})
    void februaryEndsOnTheGeneratedYearsLastDayOfFebruary(int storedYear, int year) {
        // February must end on the generated year's last day, not the stored year's. A stored
        // 2025-02-28 gives 2028-02-29, and a stored 2024-02-29 gives 2026-02-28. Both plus 15 days
        // land on 15 March.
        rule("taxcycle", "month", "sbjzrnssdlx", "2", "sbjzry", 0, "sbjzrt", 15, "jkjzrnssdlx", "1");
        TaxCalendarListBusiness.generateTaxcalendarlistData(List.of(monthlyTaxYear(storedYear)), year, year);

        DynamicObject[] saved = saved();
        YearMonth february = YearMonth.of(year, 2);
        assertEquals(date(february.atDay(1).toString()), saved[1].getDate("skssqq"));
        assertEquals(date(february.atEndOfMonth().toString()), saved[1].getDate("skssqz"));
        assertEquals(date(year + "-03-15"), saved[1].getDate("sbjzrq"));
        // March starts the day after the generated February ends, so there is no gap.
        assertEquals(date(year + "-03-01"), saved[2].getDate("skssqq"));
    }

    @Test
    void queriesByIdsByYearAndTaxYearAndByDateAndTaxFields() {
        DynamicObject a = TestData.save(LIST, "taxyear", TAXYEAR, "periodyear", 2024, "skssqq", date("2024-01-01"),
                "taxationsys", GROUP, "taxcategory", CATEGORY, "taxareagroup", AREA);
        DynamicObject b = TestData.save(LIST, "taxyear", TAXYEAR, "periodyear", 2025, "skssqq", date("2025-01-01"),
                "taxationsys", GROUP, "taxcategory", CATEGORY, "taxareagroup", AREA);
        // c differs from a in tax year and category, and b differs from a in period year, so each
        // query below can tell the three apart.
        DynamicObject c = TestData.save(LIST, "taxyear", 200L, "periodyear", 2024, "skssqq", date("2024-06-01"),
                "taxationsys", GROUP, "taxcategory", 20L, "taxareagroup", AREA);
        List<DynamicObject> taxyear = List.of(TestData.obj("taxyear", "id", TAXYEAR));

        assertEquals(ids(a, c), ids((Object[]) TaxCalendarListBusiness.queryTaxCalendarListByIds(List.of(
                a.getLong("id"), c.getLong("id")))));
        // The year range is inclusive. 2024 to 2024 gives only a, because c belongs to another tax
        // year. 2024 to 2025 adds b.
        assertEquals(ids(a), ids((Object[]) TaxCalendarListBusiness.queryTaxCalendarListByYearAndTaxYear(
                taxyear, 2024, 2024)));
        assertEquals(ids(a, b), ids((Object[]) TaxCalendarListBusiness.queryTaxCalendarListByYearAndTaxYear(
                taxyear, 2024, 2025)));
        Map<String, Object> dims = Map.of("taxationsys", GROUP, "taxcategory", CATEGORY, "taxareagroup", AREA,
                "taxyear", TAXYEAR);
        // Only a falls in 2024 and matches all four dimensions. This query returns a list of ids.
        assertEquals(List.of(a.getLong("id")), TaxCalendarListBusiness.queryTaxCalendarListByDateAndTaxFields(
                date("2024-01-01"), date("2024-12-31"), List.of(dims)));
    }

    @Test
    void dateAndTaxFieldsQueryWithAnEmptyDimensionGivesNoRows() {
        TestData.save(LIST, "taxyear", TAXYEAR, "periodyear", 2024, "skssqq", date("2024-01-01"),
                "taxationsys", GROUP, "taxcategory", CATEGORY, "taxareagroup", AREA);
        // The map lacks taxareagroup. The saved record matches the other three dimensions, yet no
        // rows come back, even with null dates.
        Map<String, Object> noArea = Map.of("taxationsys", GROUP, "taxcategory", CATEGORY, "taxyear", TAXYEAR);

        assertEquals(List.of(), TaxCalendarListBusiness.queryTaxCalendarListByDateAndTaxFields(
                null, null, List.of(noArea)));
    }

    @Test
    void deadlinesMoveByMonthsThenDaysKeepingMonthEndAndCountBackwardsBeforeEnd() {
        // Filing type "2" counts months then days after the period end. Payment type "3" counts
        // them back before it. The result array holds the filing deadline, then the payment
        // deadline.
        DynamicObject rule = TestData.obj(RULE, "sbjzrnssdlx", "2", "sbjzry", 1, "sbjzrt", 15,
                "jkjzrnssdlx", "3", "jkjzry", 1, "jkjzrt", 5);
        // month end: Feb 28 + 1 month stays at month end (Mar 31), then + 15 days; before: Jan 31 - 5
        assertArrayEquals(new Date[]{date("2023-04-15"), date("2023-01-26")},
                TaxCalendarListBusiness.getSBRQAndJKRQ(date("2023-02-28"), rule));
        // not month end: Jan 30 + 1 month is Feb 28, then + 15 days; before: Dec 30 - 5
        assertArrayEquals(new Date[]{date("2023-03-15"), date("2022-12-25")},
                TaxCalendarListBusiness.getSBRQAndJKRQ(date("2023-01-30"), rule));
        // end day is the period end itself
        DynamicObject endDay = TestData.obj(RULE, "sbjzrnssdlx", "1", "jkjzrnssdlx", "1");
        assertArrayEquals(new Date[]{date("2023-02-28"), date("2023-02-28")},
                TaxCalendarListBusiness.getSBRQAndJKRQ(date("2023-02-28"), endDay));
    }

    @Test
    void yearlyCycleGivesOneRecordSpanningTheEntriesWithNextYearFlags() {
        DynamicObject taxyear = TestData.obj("taxyear", "id", TAXYEAR, "group", GROUP, "taxcategory", CATEGORY);
        // An entry year flag of "1" means the following year. So the 2024-01-01 entry flagged 1
        // falls in 2026 when generating 2025. The entries are also not in date order.
        String[][] entries = {{"2024-01-01", "2024-03-31", "1"}, {"2023-04-01", "2023-09-30", "0"},
                {"2023-10-01", "2023-12-31", "0"}};
        for (String[] e : entries) {
            TestData.row(taxyear, "entryentity", "startmonthandday", date(e[0]), "endmonthandday", date(e[1]),
                    "startyear", e[2], "endyear", e[2]);
        }
        DynamicObject rule = TestData.obj(RULE, "taxcycle", "year", "sbjzrnssdlx", "1", "jkjzrnssdlx", "1");

        List<DynamicObject> records = TaxCalendarListBusiness.getNewTaxcalendarlistData(taxyear, rule, 2025);
        assertEquals(1, records.size());
        // The single record runs from the earliest start, 1 April 2025, to the latest end, 31
        // March 2026.
        assertEquals(date("2025-04-01"), records.get(0).getDate("skssqq"));
        assertEquals(date("2026-03-31"), records.get(0).getDate("skssqz"));
    }

    @Test
    void eachTaxYearGetsItsOwnRecordsAndOneWithoutCategoryTakesEveryRuleOfItsGroup() {
        // There are two yearly rules in GROUP: one of CATEGORY and one of category 20.
        rule("taxcycle", "year", "sbjzrnssdlx", "1", "jkjzrnssdlx", "1");
        rule("taxcycle", "year", "taxcategory", 20L, "sbjzrnssdlx", "1", "jkjzrnssdlx", "1");
        DynamicObject withCategory = TestData.obj("taxyear", "id", TAXYEAR, "group", GROUP, "taxcategory", CATEGORY);
        DynamicObject noCategory = TestData.obj("taxyear", "id", 200L, "group", GROUP);
        for (DynamicObject taxyear : List.of(withCategory, noCategory)) {
            TestData.row(taxyear, "entryentity", "startmonthandday", date("2023-01-01"),
                    "endmonthandday", date("2023-12-31"), "startyear", "0", "endyear", "0");
        }

        // withCategory matches only the first rule and gets one record. noCategory matches both
        // rules and gets two. Hence the ids are 100, 200, 200.
        TaxCalendarListBusiness.generateTaxcalendarlistData(List.of(withCategory, noCategory), 2025, 2025);
        assertEquals(List.of(TAXYEAR, 200L, 200L), Arrays.stream(saved()).map(r -> r.getLong("taxyear.id"))
                .sorted().collect(Collectors.toList()));
    }

    @Test
    void noMatchingRuleOrAFailedBuildAnswersFailureAndSavesNothing() {
        // One rule is disabled and the other is of another category, so neither matches the tax
        // year's category.
        rule("taxcycle", "month", "enable", "0", "sbjzrnssdlx", "1", "jkjzrnssdlx", "1");
        rule("taxcycle", "month", "taxcategory", 20L, "sbjzrnssdlx", "1", "jkjzrnssdlx", "1");
        Map<String, Object> none = TaxCalendarListBusiness.generateTaxcalendarlistData(
                List.of(monthlyTaxYear(2023)), 2025, 2025);
        // With no matching rule, the result carries isSuccess false and a message.
        assertEquals(false, none.get("isSuccess"));
        assertTrue(none.get("message") != null);
        assertEquals(0, saved().length);

        // a good rule beside one with an unknown cycle: the batch is not saved
        rule("taxcycle", "month", "sbjzrnssdlx", "1", "jkjzrnssdlx", "1");
        // Adding a rule with the cycle "week" makes the build fail.
        rule("taxcycle", "week", "sbjzrnssdlx", "1", "jkjzrnssdlx", "1");
        Map<String, Object> failed = TaxCalendarListBusiness.generateTaxcalendarlistData(
                List.of(monthlyTaxYear(2023)), 2025, 2025);
        assertEquals(false, failed.get("isSuccess"));
        // The failure message differs from the no-rule message, so the two cases can be told
        // apart.
        assertTrue(!none.get("message").equals(failed.get("message")));
        assertEquals(0, saved().length);
    }
}
