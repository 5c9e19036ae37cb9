/*
 * Runs the compare consumer on messages that name verification records, then checks the compare
 * and update statuses it stores and how it settles the message. A record whose card matches is
 * expected to end as same/without, and a mismatch as diff/undo. A record with nothing to compare
 * is expected as nodata/without. An error during the compare is expected to mark every record
 * fail/undo and to discard the message instead of acking it.
 */
package kd.taxc.tctb.business.mq.consumer.taxinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.TestData;

import org.junit.jupiter.api.Test;

class TaxtypeCardCompareConsumerTest extends CardConsumerFixture {

    private void compare(String message) {
        // Every run uses message id m1 and passes false as the third argument.
        new TaxtypeCardCompareConsumer().onMessage(message, "m1", false, acker);
    }

    @Test
    void compareSetsStatusesAcksAndHandsTheDiffsToTheCardService() {
        DynamicObject main = main();
        // The zzs card is enabled and the fjsf card disabled; of the two records, only the one for
        // 019 is expected to differ.
        card(main, "zzs", "enable", "1");
        card(main, "fjsf", "enable", "0");
        TestData.save(main);
        long vat = record("001", null);
        long fee = record("019", null);

        // System.err is swapped for a buffer so the consumer's output can be searched, and the
        // finally block restores it even if the consumer throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // isAuto "1" goes into the message, and the captured output must then show the
            // differing record passed on to TaxtypeCardService.convert.
            compare(message(",\"isAuto\":\"1\"", vat, fee));
        } finally {
            System.setErr(err);
        }

        assertEquals("same/without", status(vat));
        assertEquals("diff/undo", status(fee));
        assertEquals(List.of("ack m1"), settled);
        // Only the fee record's id appears in the convert line; the matching record is left out.
        assertTrue(log.toString().contains("TaxtypeCardService.convert [[" + fee + "]]"), log::toString);
    }

    @Test
    void incomeTaxDeadlineIsComparedThroughItsTaxlimit() {
        DynamicObject main = main();
        // With the card deadline ajsb, a season taxlimit record is expected to match and a month
        // one not.
        card(main, "qysds", "enable", "1", "deadline", "ajsb");
        TestData.save(main);
        long season = record("003", null, "taxlimit", "season");
        long month = record("003", null, "taxlimit", "month");

        compare(message("", season, month));

        assertEquals("same/without", status(season));
        assertEquals("diff/undo", status(month));
    }

    @Test
    void surchargeIsComparedByThePlaceItsZspmMapsTo() {
        DynamicObject main = main();
        card(main, "fjsf", "enable", "1", "orgplace", "nocityarea");
        TestData.save(main);
        // Both zspm numbers exist only on the records. The card place nocityarea is expected to
        // match the first and not the second.
        long town = record("006", TestData.obj("tpo_zspm", "number", "101090201"));
        long city = record("006", TestData.obj("tpo_zspm", "number", "101090101"));

        compare(message("", town, city));

        assertEquals("same/without", status(town));
        assertEquals("diff/undo", status(city));
    }

    @Test
    void orgWithoutTaxMainMarksNodataAndAcks() {
        // No tax main is saved for this org, so the record has nothing to compare against.
        long vat = record("001", null);

        compare(message("", vat));

        assertEquals("nodata/without", status(vat));
        // The message is still acked rather than discarded, so a missing tax main is not treated
        // as a failure.
        assertEquals(List.of("ack m1"), settled);
    }

    @Test
    void stampDutyRecordWithoutZspmIsNodataAndTheOthersAreCompared() {
        DynamicObject main = main();
        card(main, "yhs", "enable", "1");
        // A yhs row for rate name contract, with month period, aqsb, and the same start as the
        // contract record below.
        TestData.row(main, "yhsentity", "taxrate", TestData.obj("tpo_tcsd_taxrate", "name", "contract"),
                "period", "month", "declaretype", "aqsb", "effectivedate", TestData.date("2025-01-01"),
                "expirydate", TestData.date("2099-12-31"));
        TestData.save(main);
        // The record without a zspm is expected as nodata, while the contract record still
        // compares as same.
        long noZspm = record("008", null, "taxlimit", "month");
        long contract = record("008", TestData.obj("tpo_zspm", "name", "contract"), "taxlimit", "month",
                "effectivedate", TestData.date("2025-01-01"));

        compare(message("", noZspm, contract));

        assertEquals("nodata/without", status(noZspm));
        assertEquals("same/without", status(contract));
        assertEquals(List.of("ack m1"), settled);
    }

    @Test
    void errorInsideTheCompareFailsEveryRecordAndDiscards() {
        DynamicObject main = main();
        card(main, "zzs", "enable", "1");
        card(main, "fjsf", "enable", "1");
        TestData.save(main);
        long vat = record("001", null);
        // Unlike the yhs case above, an fjsf record without a zspm is expected to break the whole
        // compare.
        long noZspm = record("006", null);

        compare(message("", vat, noZspm));

        // The failure marks both records, the VAT one included, and the message is discarded.
        assertEquals("fail/undo", status(vat));
        assertEquals("fail/undo", status(noZspm));
        assertEquals(List.of("discard m1"), settled);
    }
}
