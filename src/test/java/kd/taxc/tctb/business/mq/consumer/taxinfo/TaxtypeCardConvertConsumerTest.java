/*
 * Runs the convert consumer on messages that name verification records. It then checks what is
 * written back to the tax main's cards and entries, the update status left on each record, how the
 * message is settled and the version that is saved. Each test builds a tax main through the
 * fixture and saves records, marking them diff where a change is wanted. It then converts and
 * reloads the main to read the result.
 */
package kd.taxc.tctb.business.mq.consumer.taxinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.TestData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TaxtypeCardConvertConsumerTest extends CardConsumerFixture {

    /** Runs the consumer on the records and returns the saved tax main. */
    private DynamicObject convert(DynamicObject main, long... ids) {
        // Uses message id m2 and reloads the main by id, so the assertions see the saved state and
        // not the object in memory.
        new TaxtypeCardConvertConsumer().onMessage(message("", ids), "m2", false, acker);
        return load(MAIN, main.getLong("id"));
    }

    private static String card(DynamicObject main, String field) {
        // Reads only the first card, since each test here puts one card on the main.
        return main.getDynamicObjectCollection(CARDS).get(0).getString(field);
    }

    private static String updatestatus(long id) {
        return load(VERIFY, id).getString("updatestatus");
    }

    @Test
    void convertEnablesTheCardSavesAcksAndRecordsTheVersion() {
        DynamicObject main = main();
        // The card starts disabled and the record is marked diff, so the conversion is expected to
        // enable it.
        card(main, "zzs", "enable", "0");
        TestData.save(main);
        long vat = record("001", null, "comparestatus", "diff");

        DynamicObject saved = convert(main, vat);

        assertEquals("1", card(saved, "enable"));
        assertEquals("updated", updatestatus(vat));
        assertEquals(List.of("ack m2"), settled);
        // Versions are looked up by org and tax type. Exactly one is expected, numbered 1, because
        // the org id is new.
        DynamicObject[] versions = BusinessDataServiceHelper.load("tctb_tax_ver_normal", "id",
                new QFilter[]{new QFilter("org", "=", orgId).and("taxtype", "=", "zzs")});
        assertEquals(1, versions.length);
        assertEquals(1L, versions[0].getLong("ver"));
        // The version entry titled enable must show the new value "1" as its after code.
        DynamicObject enable = versions[0].getDynamicObjectCollection("entryentity").stream()
                .filter(row -> "enable".equals(row.getString("modifycontexttitleysjbs"))).findFirst().orElseThrow();
        assertEquals("1", enable.getString("modifycontexaftercode"));
    }

    @Test
    void incomeTaxDeadlineIsSetFromTheRecord() {
        DynamicObject main = main();
        // The card starts at aysb, and a season record is expected to turn it into ajsb, the
        // pairing the compare test treats as equal.
        card(main, "qysds", "enable", "1", "deadline", "aysb");
        TestData.save(main);
        long season = record("003", null, "comparestatus", "diff", "taxlimit", "season");

        assertEquals("ajsb", card(convert(main, season), "deadline"));
        assertEquals("updated", updatestatus(season));
    }

    @Test
    void otherFeeRowIsAddedForAKnownZspmOnly() {
        DynamicObject main = main();
        card(main, "qtsf", "enable", "1");
        TestData.save(main);
        // Only this zspm is saved; the second record points to id -1, which no saved zspm has.
        DynamicObject fee = TestData.save("tpo_zspm", "number", "fee", "name", "fee");
        // A single taxlimit is expected to become taxperiod count, while the rate and start date
        // carry over as given.
        long known = record("028", fee, "taxlimit", "single", "taxrate", "0.5",
                "effectivedate", TestData.date("2026-01-01"));
        long unknown = record("028", TestData.obj("tpo_zspm", "id", -1L));

        DynamicObjectCollection rows = convert(main, known, unknown).getDynamicObjectCollection("qtsfentity");

        // Only the known zspm yields a row; the unknown one is left as nodata/without.
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(fee.getLong("id"), row.getLong("collectrate.id"));
        assertEquals("count", row.getString("taxperiod"));
        assertEquals("0.5", row.getString("amountrate"));
        assertEquals(TestData.date("2026-01-01"), row.getDate("effectivestart"));
        // The end date comes from the fixture's default expiry on the record.
        assertEquals(TestData.date("2099-12-31"), row.getDate("effectiveend"));
        assertEquals("updated", updatestatus(known));
        assertEquals("nodata/without", status(unknown));
    }

    /** With no tax main, or one without cards, the message is still settled. */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void orgWithoutCardsMarksWithoutAndAcks(boolean hasMain) {
        DynamicObject main = main();
        // true saves a main with no cards, and false saves nothing. The status is then expected to
        // be without or to stay unset, and the message is acked either way.
        if (hasMain) {
            TestData.save(main);
        }
        long vat = record("001", null, "comparestatus", "diff");

        convert(main, vat);

        assertEquals(hasMain ? "without" : null, updatestatus(vat));
        assertEquals(List.of("ack m2"), settled);
    }

    @Test
    void stampDutyRateThatStartsLaterAddsNoRow() {
        // The rate starts far in the future, later than the record, so no yhs row is expected.
        DynamicObject rate = TestData.obj("tpo_tcsd_taxrate", "startdate", TestData.date("2099-01-01"));
        TestData.row(rate, "entryentity", "subname", "lease");
        TestData.save(rate);
        DynamicObject main = main();
        card(main, "yhs", "enable", "1");
        TestData.save(main);
        long lease = record("008", TestData.obj("tpo_zspm", "name", "lease"), "taxlimit", "month");

        assertEquals(0, convert(main, lease).getDynamicObjectCollection("yhsentity").size());
        assertEquals("nodata/without", status(lease));
    }

    /** With or without a card row for the item, the item's records merge into one row. */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void twoStampDutyRecordsOfOneNameMergeIntoOneRowWithTheWidestDates(boolean cardHasRow) {
        // The rate covers a wide span and has a sub row named contract, the same name the zspm
        // below carries.
        DynamicObject rate = TestData.obj("tpo_tcsd_taxrate", "startdate", TestData.date("2020-01-01"),
                "enddate", TestData.date("2099-12-31"));
        TestData.row(rate, "entryentity", "subname", "contract");
        TestData.save(rate);
        DynamicObject main = main();
        card(main, "yhs", "enable", "1");
        // When present, the existing row has a season period and an earlier span, and both are
        // expected to be replaced.
        if (cardHasRow) {
            TestData.row(main, "yhsentity", "taxrate", TestData.obj("tpo_tcsd_taxrate", "name", "contract"),
                    "period", "season", "effectivedate", TestData.date("2020-01-01"),
                    "expirydate", TestData.date("2020-12-31"));
        }
        TestData.save(main);
        DynamicObject contract = TestData.obj("tpo_zspm", "name", "contract");
        // Two contract records with different spans: the merged row is expected to take the
        // earlier start of the first record and the later end of the second.
        long first = record("008", contract, "taxlimit", "month",
                "effectivedate", TestData.date("2025-01-01"), "expirydate", TestData.date("2099-06-30"));
        long second = record("008", contract, "taxlimit", "month",
                "effectivedate", TestData.date("2026-01-01"), "expirydate", TestData.date("2099-12-31"));
        // A record without a zspm is expected to add nothing and to end as nodata/without.
        long noZspm = record("008", null, "taxlimit", "month");

        DynamicObjectCollection rows = convert(main, first, second, noZspm).getDynamicObjectCollection("yhsentity");

        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(TestData.date("2025-01-01"), row.getDate("effectivedate"));
        assertEquals(TestData.date("2099-12-31"), row.getDate("expirydate"));
        // The period follows the records' month taxlimit even where the old row said season, and
        // the declaretype is expected to be aqsb.
        assertEquals("month", row.getString("period"));
        assertEquals("aqsb", row.getString("declaretype"));
        assertEquals("updated", updatestatus(first));
        assertEquals("updated", updatestatus(second));
        assertEquals("nodata/without", status(noZspm));
        assertEquals(List.of("ack m2"), settled);
    }
}
