/*
 * Exercises the reminder data source that the factory returns for remind type TJLTX, against saved
 * orgs, fixed filings, tax org rows and permission records. Each test builds a message task in
 * memory whose rule rows pair a table with a JSON filter. filterDataSource groups the matching
 * rows by org id and table, getMessageReceiver collects user ids, and buildRemindTaskDto turns the
 * filtered rows into reminder objects. Setup clears every entity the tests touch and saves two
 * fresh orgs.
 */
package kd.taxc.tctb.business.message;

import static kd.taxc.TestData.clear;
import static kd.taxc.TestData.obj;
import static kd.taxc.TestData.row;
import static kd.taxc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class TjMessageFilterDataSourceTest {
    /**
     * The fixed filing table name as the data source exposes it; it is used both to save rows and
     * as a rule table key.
     */
    private static final String FF = TjMessageFilterDataSourceImpl.TCTSA_FIXED_FILLING_QUERY;
    private static final String TAXORG = "bastax_taxorg";

    /**
     * Created once per test instance, and JUnit makes a new instance for each test method.
     */
    private final IMessageFilterDataSource source = MessageFilterDataSourceFactory.createHandler("TJLTX");
    private DynamicObject orgA;
    private DynamicObject orgB;

    @BeforeEach
    void setUp() {
        // The permission entities are cleared too, because receiver lookups read them and leftover
        // role rows would add users.
        clear("bos_org", "bos_user", FF, TAXORG, "perm_userrole", "perm_bizrole", "perm_userbizrole");
        orgA = save("bos_org", "name", "Org A", "number", "A");
        orgB = save("bos_org", "name", "Org B", "number", "B");
    }

    /**
     * Midnight of today plus the given days in the system time zone, so day(0) is the start of
     * today and negative values lie in the past.
     */
    private static Date day(int plus) {
        return Date.from(LocalDate.now().plusDays(plus).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Builds the filter JSON for one row holding one value. The value is inserted without
     * escaping, so it must not contain quotes.
     */
    private static String cond(String field, String cp, String value) {
        return "{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"" + cp
                + "\",\"value\":[{\"value\":\"" + value + "\"}]}]}";
    }

    /** A task with rule rows given as table, condition json pairs. */
    private static DynamicObject task(String roletype, String... rules) {
        // An unsaved task with the fixed id 500, which every built reminder must carry as its task
        // id.
        DynamicObject task = obj("msg_task", "id", 500L, "remindtype", "TJLTX", "roletype", roletype);
        // rules is read in pairs, so an odd count throws at rules[i + 1].
        for (int i = 0; i < rules.length; i += 2) {
            // The table reference is an unsaved entity object that carries only a name.
            row(task, "ruleentryentity", "table", obj("bos_entityobject", "name", rules[i]), "conditionjson", rules[i + 1]);
        }
        return task;
    }

    private static DynamicObject fixedFilling(DynamicObject org, String number, Date skssqz) {
        // Every filing shares tax type VAT with id 3 and starts 30 days back; only the org, number
        // and end date vary.
        return save(FF, "org", org, "number", number, "name", "Filing " + number, "taxtype",
                obj("bd_taxcategory", "id", 3L, "name", "VAT"), "skssqq", day(-30), "skssqz", skssqz);
    }

    @Test
    void reminderTaskRunsThroughTheFactory() {
        // The factory must hand back this implementation for TJLTX and throw for an unknown type.
        assertInstanceOf(TjMessageFilterDataSourceImpl.class, source);
        assertThrows(RuntimeException.class, () -> MessageFilterDataSourceFactory.createHandler("XXLTX"));
        // Ends in two days, inside the five-day window of the rule below.
        fixedFilling(orgA, "F1", day(2));
        save(TAXORG, "org", orgA, "enable", "1");
        // orgA has a filing and an enabled tax org row, so it meets both rule tables.
        DynamicObject task = task("common", FF, cond("skssqz", "lastndays", "5"), TAXORG, cond("enable", "=", "1"));
        // The role id is given as text while the cc user id is a Long, and the expected receivers
        // show that both forms are read.
        row(task, "commsysrole", "fbasedataid_id", "7");
        row(task, "ccuser", "fbasedataid_id", 99L);
        // User 1 holds role 7 in orgA and is expected. User 2 holds that role only in orgB, and
        // user 3 holds another role, so neither is expected.
        save("perm_userrole", "user", 1L, "org", orgA, "role", 7L);
        save("perm_userrole", "user", 2L, "org", orgB, "role", 7L);
        save("perm_userrole", "user", 3L, "org", orgA, "role", 8L);

        Map<Long, Map<String, List<DynamicObject>>> data = source.filterDataSource(task);
        assertEquals(Set.of(orgA.getLong("id")), data.keySet());
        // The receivers are the org's users of the task's common role plus cc user 99.
        assertEquals(Set.of(1L, 99L), source.getMessageReceiver(orgA.getLong("id"), task));

        // Only orgA's rows go in. The tax org rows build nothing, which leaves one reminder from
        // the one filing.
        List<? super RemindTaskRequest> dtos = source.buildRemindTaskDto(orgA.getLong("id"), task, data.get(orgA.getLong("id")));
        assertEquals(1, dtos.size());
        FixedFillingReminderTaskDto dto = (FixedFillingReminderTaskDto) dtos.get(0);
        // orgId comes back as the org id in text form, matching the String field of
        // RemindTaskRequest.
        assertEquals(List.of(500L, orgA.getString("id"), "TJLTX", "F1", "VAT", "Filing F1", "Org A"),
                List.of(dto.getTaskId(), dto.getOrgId(), dto.getRemindType(), dto.getNumber(), dto.getTaxtype(), dto.getName(), dto.getOrg()));
        // The dto's start and end days must print in the form LocalDate uses, 30 days back and 2
        // days ahead.
        assertEquals(LocalDate.now().minusDays(30) + "/" + LocalDate.now().plusDays(2), dto.getSkssqq() + "/" + dto.getSkssqz());
    }

    @Test
    void orgWithRowsInOnlySomeRuleTablesIsDropped() {
        // Both orgs have a filing that passes the first rule, but only orgA's tax org row is
        // enabled.
        fixedFilling(orgA, "F1", day(1));
        fixedFilling(orgB, "F2", day(1));
        save(TAXORG, "org", orgA, "enable", "1");
        save(TAXORG, "org", orgB, "enable", "0");
        Map<Long, Map<String, List<DynamicObject>>> data = source.filterDataSource(
                task("common", FF, cond("number", "!=", "none"), TAXORG, cond("enable", "=", "1")));
        // orgB matches only one of the two tables, so it is dropped entirely rather than kept with
        // partial data.
        assertEquals(Set.of(orgA.getLong("id")), data.keySet());
        // The org that is kept carries rows under each rule table name.
        assertEquals(Set.of(FF, TAXORG), data.get(orgA.getLong("id")).keySet());
    }

    @Test
    void lastNDaysKeepsRowsUpToNDaysAhead() {
        // Filings end three days ago, on the fifth day ahead and on the sixth. The expectation
        // keeps the first two, so the window ends at today plus five inclusive and has no lower
        // bound.
        fixedFilling(orgA, "PAST", day(-3));
        fixedFilling(orgA, "EDGE", day(5));
        fixedFilling(orgA, "LATE", day(6));
        List<DynamicObject> rows = source.filterDataSource(task("common", FF, cond("skssqz", "lastndays", "5")))
                .get(orgA.getLong("id")).get(FF);
        assertEquals(Set.of("PAST", "EDGE"), rows.stream().map(r -> r.getString("number")).collect(Collectors.toSet()));
    }

    @Test
    void businessRolesReachOnlyUsersOfRolesAssignedToTheOrg() {
        // Each business role is saved first to get an id, then given an org row and saved again.
        DynamicObject roleA = save("perm_bizrole", "number", "RA");
        row(roleA, "bizroleorg", "org", orgA);
        save(roleA);
        DynamicObject roleB = save("perm_bizrole", "number", "RB");
        row(roleB, "bizroleorg", "org", orgB);
        save(roleB);
        save("perm_userbizrole", "user", 1L, "bizrole", roleA);
        save("perm_userbizrole", "user", 2L, "bizrole", roleB);
        // A biz task with no rule rows, since only its bizsysrole entries matter for receivers.
        DynamicObject task = task("biz");
        row(task, "bizsysrole", "fbasedataid_id", roleA.getLong("id"));
        row(task, "bizsysrole", "fbasedataid_id", roleB.getLong("id"));
        // Org C has no role assigned to it.
        DynamicObject orgC = save("bos_org", "name", "Org C");

        // Both roles are on the task, but only roleA is assigned to orgA, so only user 1 receives;
        // Org C gets no one.
        assertEquals(Set.of(1L), source.getMessageReceiver(orgA.getLong("id"), task));
        assertEquals(Set.of(), source.getMessageReceiver(orgC.getLong("id"), task));
    }

    @Test
    void positionReceiversHoldAPositionInTheOrg() {
        // The users are built unsaved so that their post rows go in with the first save.
        DynamicObject holder = obj("bos_user", "name", "Holder");
        row(holder, "entryentity", "dpt", orgA, "position", "Clerk");
        DynamicObject noPosition = obj("bos_user", "name", "NoPosition");
        // A position of one space is blank text, and this user is expected to be left out.
        row(noPosition, "entryentity", "dpt", orgA, "position", " ");
        DynamicObject elsewhere = obj("bos_user", "name", "Elsewhere");
        row(elsewhere, "entryentity", "dpt", orgB, "position", "Clerk");
        save(holder);
        save(noPosition);
        save(elsewhere);
        DynamicObject task = task("position");
        row(task, "ccuser", "fbasedataid_id", 99L);

        // Only the holder of a real post in orgA remains, together with cc user 99.
        assertEquals(Set.of(holder.getLong("id"), 99L), source.getMessageReceiver(orgA.getLong("id"), task));
    }

    @Test
    void rowsOfOtherTablesBuildNoReminder() {
        DynamicObject taxorg = save(TAXORG, "org", orgA, "enable", "1");
        // Only rows under the tax org table are passed in, and no reminder is expected from them.
        List<? super RemindTaskRequest> dtos = source.buildRemindTaskDto(orgA.getLong("id"),
                task("common"), Map.of(TAXORG, List.of(taxorg)));
        assertTrue(dtos.isEmpty());
    }
}
