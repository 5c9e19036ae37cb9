/*
 * Runs one pass through the module from a plain main method. It first saves an organisation, its
 * tax org and a tax main record with two category cards, then two verify records whose ids go into
 * one JSON message. That message goes to the compare consumer and then the convert consumer, and
 * the verify statuses are reloaded after each step so the two steps can be told apart. It then
 * saves a tax year and a monthly rule, generates the 2026 calendar, lists it and prints the
 * licence figures. Later steps read ids from records saved by earlier ones, so the order must be
 * kept.
 */
package kd.taxc.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.business.mq.consumer.taxinfo.TaxtypeCardCompareConsumer;
import kd.taxc.tctb.business.mq.consumer.taxinfo.TaxtypeCardConvertConsumer;
import kd.taxc.tctb.business.taxcalendarlist.TaxCalendarListBusiness;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseBusiness;

/**
 * Plays the host: saves a few records through the platform API, delivers one message to each
 * tax-type card consumer, generates a year of the tax calendar and asks for the licence figures,
 * then prints what the module gave back.
 */
public class HostExample {
    public static void main(String[] args) {
        Long chn = TaxationsysMappingEnum.CHN.getId();
        DynamicObject org = save(object("bos_org", "name", "Example Trading Co.", "number", "ORG-001"));
        // The tax org reuses the organisation's id both as its own id and as org, so
        // TaxcOrgDataServiceHelper finds it whether it searches by id or by org.
        DynamicObject taxOrg = object("bastax_taxorg", "id", org.get("id"), "org", org.get("id"),
                "unifiedsocialcode", "91310000MA1FL0001X", "enable", "1");
        // TaxcOrgDataServiceHelper only matches tax orgs that have an entry row whose
        // entry_taxationsys equals the requested id. Without this row, neither of its queries
        // returns this record.
        row(taxOrg, "entryentity", "entry_taxationsys", chn, "entry_unifiedsocialcode", "91310000MA1FL0001X");
        save(taxOrg);

        DynamicObject taxMain = object("tctb_tax_main", "orgid", org.get("id"), "taxationsys", chn, "billstatus", "C");
        // The zzs card fills the three fields TaxTypeComboEnum.ZZS compares: enable, deadline and
        // taxenddate.
        row(taxMain, "categoryentryentity", "taxtype", "zzs", "enable", "0", "deadline", "aysb", "taxenddate", DateUtils.stringToDate2("2026-01-01"));
        row(taxMain, "categoryentryentity", "taxtype", "qysds", "enable", "1", "deadline", "ajsb");
        save(taxMain);

        Date expiry = DateUtils.addMonth(new Date(), 12);
        DynamicObject vat = verify("001", "month", expiry);
        DynamicObject cit = verify("003", "month", expiry);
        // With an org id of 10 and verify ids 11 and 12, the message reads
        // {"orgId":"10","pkIds":[11,12],"isAuto":"1"}: the org id is quoted and the pk ids are
        // not.
        String message = String.format("{\"orgId\":\"%s\",\"pkIds\":[%s,%s],\"isAuto\":\"1\"}", org.get("id"), vat.get("id"), cit.get("id"));

        System.out.println("== compare: " + message);
        // Each call gets its own acker, which only prints the message id it is acked or discarded
        // with.
        new TaxtypeCardCompareConsumer().onMessage(message, "compare-1", false, acker());
        printVerify(vat, cit);

        System.out.println("== convert");
        new TaxtypeCardConvertConsumer().onMessage(message, "convert-1", false, acker());
        printVerify(vat, cit);
        // Reloading from storage shows the cards as saved rather than the in-memory copies built
        // above.
        for (DynamicObject card : BusinessDataServiceHelper.loadSingle(taxMain.get("id"), "tctb_tax_main").getDynamicObjectCollection("categoryentryentity")) {
            System.out.println("card " + card.getString("taxtype") + ": enable=" + card.getString("enable") + " deadline=" + card.getString("deadline"));
        }
        for (DynamicObject ver : BusinessDataServiceHelper.load("tctb_tax_ver_normal", "taxtype,ver", null, "taxtype asc")) {
            System.out.println("version " + ver.getString("taxtype") + " v" + ver.getString("ver") + ": " + ver.getDynamicObjectCollection("entryentity").size() + " fields");
        }

        System.out.println("== tax calendar 2026");
        DynamicObject group = save(object("bd_taxationsys", "number", "CHN", "name", "China"));
        DynamicObject category = save(object("bd_taxcategory", "number", "VAT", "name", "Value added tax"));
        DynamicObject taxYear = object("tctb_taxyear", "group", group, "taxcategory", category);
        // Each month gets one row. For month 2 the start is 2026-02-01, one month later is
        // 2026-03-01, and one day back gives an end of 2026-02-28.
        for (int month = 1; month <= 12; month++) {
            Date start = DateUtils.stringToDate2(String.format("2026-%02d-01", month));
            row(taxYear, "entryentity", "month", String.valueOf(month), "startmonthandday", start,
                    "endmonthandday", DateUtils.addDay(DateUtils.addMonth(start, 1), -1), "startyear", "0", "endyear", "0");
        }
        save(taxYear);
        // The taxcycle "month" is the TaxCycleEnum.MONTH code, whose tax-year field is the "month"
        // set on each row above. Both sbjzrnssdlx and jkjzrnssdlx are "2", the code
        // TaxCalendarEndDayEnum gives AFTERENDDAY.
        save(object("tctb_taxcalendar_rule", "enable", "1", "group", group, "taxcategory", category, "taxcycle", "month",
                "sbjzrnssdlx", "2", "sbjzry", 0, "sbjzrt", 15, "jkjzrnssdlx", "2", "jkjzry", 0, "jkjzrt", 20));
        // The year range is 2026 to 2026, so one year is generated; only the returned map's
        // "message" entry is printed.
        System.out.println(TaxCalendarListBusiness.generateTaxcalendarlistData(Collections.singletonList(taxYear), 2026, 2026).get("message"));
        for (DynamicObject row : BusinessDataServiceHelper.load("tctb_taxcalendar_list", null, null, "skssqq asc")) {
            System.out.println(row.getString("billno") + " " + DateUtils.format(row.getDate("skssqq")) + ".." + DateUtils.format(row.getDate("skssqz"))
                    + " declare by " + DateUtils.format(row.getDate("sbjzrq")) + ", pay by " + DateUtils.format(row.getDate("jkjzrq")));
        }

        System.out.println("== licence");
        Map<String, Object> info = TaxcLicenseBusiness.getTaxcLicenseInfo();
        System.out.println("version " + TaxcLicenseBusiness.getLicenseVersion() + ", figures " + info);
        System.out.println("check tcvat: " + TaxcLicenseBusiness.checkTxftPerformGroup("tcvat").getMsg());
    }

    /**
     * The zsxm reference is built in memory with its id parsed from the code, so "001" gives id 1
     * and number "001", and it is not saved itself.
     */
    private static DynamicObject verify(String zsxm, String taxlimit, Date expiry) {
        return save(object("tctb_taxtype_verify", "zsxm", object("tpo_zsxm", "id", Long.valueOf(zsxm), "number", zsxm),
                "infotype", "0", "levytype", "zxsb", "taxlimit", taxlimit, "effectivedate", DateUtils.stringToDate2("2026-01-01"), "expirydate", expiry));
    }

    private static void printVerify(DynamicObject... records) {
        // Reloads only the given records through an in filter on their ids, in ascending id order,
        // so the printout shows stored statuses.
        for (DynamicObject record : BusinessDataServiceHelper.load("tctb_taxtype_verify", null,
                new QFilter[]{new QFilter("id", "in", Arrays.stream(records).map(r -> r.get("id")).toArray())}, "id asc")) {
            System.out.println("verify " + record.getString("zsxm.number") + ": " + record.getString("comparestatus") + "/" + record.getString("updatestatus"));
        }
    }

    private static MessageAcker acker() {
        return new MessageAcker() {
            @Override
            public void ack(String messageId) {
                System.out.println("acked " + messageId);
            }

            @Override
            public void discard(String messageId) {
                System.out.println("discarded " + messageId);
            }
        };
    }

    /**
     * Pairs alternate property name and value, so ("name", "X", "number", "N") sets two
     * properties. An odd count fails on the missing value, and a name that is not a String fails
     * the cast.
     */
    private static DynamicObject object(String entity, Object... pairs) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static void row(DynamicObject parent, String entry, Object... pairs) {
        // addNew appends the row to the parent's entry collection in memory, and the row is stored
        // only when the parent is saved.
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
    }

    /**
     * Returns the instance it saved, so calls can be nested and the id can be read from it
     * afterwards.
     */
    private static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}
