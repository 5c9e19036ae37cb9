/*
 * Shared base for the two tax-type card consumer tests. Before each test it clears the tax main,
 * verification, zspm, rate, change record and version stores, then draws a fresh org id. It offers
 * builders for an unsaved tax main with card rows, for saved verification records and for the JSON
 * message that names the org and the record ids. The acker only writes ack or discard with the
 * message id into settled, which the tests then compare.
 */
package kd.taxc.tctb.business.mq.consumer.taxinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.TestData;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;

import org.junit.jupiter.api.BeforeEach;

/** Data and message plumbing shared by the two card consumer tests. */
abstract class CardConsumerFixture {
    /**
     * Entity names of the tax main and of the verification records, and the card entry collection
     * on the tax main.
     */
    static final String MAIN = "tctb_tax_main", VERIFY = "tctb_taxtype_verify", CARDS = "categoryentryentity";

    /**
     * Fresh for each test, since JUnit makes a new instance per test method.
     */
    final List<String> settled = new ArrayList<>();
    final MessageAcker acker = new MessageAcker() {
        public void ack(String id) {
            settled.add("ack " + id);
        }

        public void discard(String id) {
            settled.add("discard " + id);
        }
    };
    /**
     * Set anew before each test, so every test's data sits under a newly generated org id.
     */
    long orgId;

    @BeforeEach
    void clearStore() {
        TestData.clear(MAIN, VERIFY, "tpo_zspm", "tpo_tcsd_taxrate", "tctb_tax_change_record",
                "tctb_tax_ver_normal", "tctb_tax_ver_yhs", "tctb_tax_ver_qtsf");
        // The generated id needs no saved org; the org is only ever referenced by this id.
        orgId = DB.genLongId("bos_org");
    }

    /** An unsaved tax main of the org under the mainland taxation system. */
    DynamicObject main() {
        // taxationsys is set to the id of the CHN mapping.
        return TestData.obj(MAIN, "orgid", orgId, "taxationsys", TaxationsysMappingEnum.CHN.getId());
    }

    DynamicObject card(DynamicObject main, String taxtype, Object... pairs) {
        // taxtype is set after the pairs, so it wins over any taxtype given among them.
        DynamicObject card = TestData.row(main, CARDS, pairs);
        card.set("taxtype", taxtype);
        return card;
    }

    /** A saved, unexpired verification record of info type 0 and levy type zxsb. */
    long record(String zsxm, DynamicObject zspm, Object... pairs) {
        DynamicObject record = TestData.obj(VERIFY, pairs);
        // The fixed info and levy types are set after the pairs and override any given there;
        // expirydate alone keeps a value from the caller.
        record.set("infotype", "0");
        record.set("levytype", "zxsb");
        record.set("zsxm", TestData.obj("tpo_zsxm", "number", zsxm));
        record.set("zspm", zspm);
        // With no expirydate from the caller, a far future date keeps the record unexpired.
        if (record.get("expirydate") == null) {
            record.set("expirydate", TestData.date("2099-12-31"));
        }
        return TestData.save(record).getLong("id");
    }

    String message(String extra, long... ids) {
        String list = Arrays.stream(ids).mapToObj(String::valueOf).collect(Collectors.joining(","));
        // For example, org 42 with ids 3 and 4 and empty extra gives {"orgId":"42","pkIds":[3,4]}.
        // Non-empty extra must begin with a comma to keep the JSON valid.
        return "{\"orgId\":\"" + orgId + "\",\"pkIds\":[" + list + "]" + extra + "}";
    }

    static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    static String status(long id) {
        DynamicObject record = load(VERIFY, id);
        // The two statuses joined by a slash, such as "same/without"; a status that is not set
        // prints as "null".
        return record.getString("comparestatus") + "/" + record.getString("updatestatus");
    }
}
