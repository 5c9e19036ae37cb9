/*
 * Checks a provision item query against stored data, plus several static enum lookups fed fixed
 * codes. The query test saves items and then asks for some of them by number. The enum tests
 * compare lookup results, including the null or empty fallbacks returned for unknown input.
 */
package kd.taxc.tctb.business.enums;

import static kd.taxc.TestData.*;
import static kd.taxc.tctb.business.enums.provision.TaxPlanCfgEnum.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.*;

import kd.taxc.tctb.business.enums.provision.TaxPlanCfgEnum;
import kd.taxc.tctb.business.enums.szyh.*;
import kd.taxc.tctb.business.provision.ProvisionItemBusiness;

class LookupsTest {

    @BeforeEach
    void setUp() {
        // The store is cleared before every test so that items from earlier runs cannot join the
        // result.
        clear("itp_proviston_item");
    }

    @Test
    void provisionItemsByNumbers() {
        for (String number : List.of("P1", "P2", "P3")) {
            save("itp_proviston_item", "number", number);
        }
        // P9 was never saved, so only P1 and P3 come back; the comparison uses sets, so order is
        // not checked.
        assertEquals(Set.of("P1", "P3"), Arrays.stream(ProvisionItemBusiness.getByNumbers(List.of("P1", "P3", "P9")))
                .map(o -> o.getString("number")).collect(Collectors.toSet()));
    }

    @Test
    void taxPlanCombinedPlanUseMatchesOnlyItsOwnEntry() {
        // valueOf finds the combined entry from "2&1" and the single entry from "11", and a code
        // pair with no entry gives null.
        assertEquals(JTJS_001_001, TaxPlanCfgEnum.valueOf("2&1", "001", "001"));
        assertEquals(JT_001_001, TaxPlanCfgEnum.valueOf("11", "001", "001"));
        assertNull(TaxPlanCfgEnum.valueOf("2", "001", "003"));
        // A combined plan use lists only the combined entry. Plan use 2 alone lists only the
        // single-use entries, in the order shown, without the combined one.
        assertEquals(List.of(JTJS_001_001), getByPlanuse("12"));
        assertEquals(List.of(JS_001_001, JS_001_007, JS_001_009, JS_001_011), getByPlanuse("2"));
        assertEquals(List.of(JT_GBR_GBR_CIT, JT_GBR_GBR_VAT), getByPlanuseAndTaxsys("1", "GBR"));
        // formatPlanUse turns "21" into "1&2", leaves single digits as they are and passes null
        // through.
        assertEquals(Arrays.asList("1&2", "1", "3", null),
                Arrays.asList(formatPlanUse("21"), formatPlanUse("1"), formatPlanUse("3"), formatPlanUse(null)));
    }

    @Test
    void declareTypeAndCardMappings() {
        // Only the exact text "season" maps to "aqsb". Every other value, including empty text and
        // "Season" with a capital, falls back to "acsb", so the match is case-sensitive.
        assertEquals(List.of("aqsb", "acsb", "acsb", "acsb"), List.of(YHSDeclareTypeEnum.getYHSDelaretype("season"),
                YHSDeclareTypeEnum.getYHSDelaretype("single"), YHSDeclareTypeEnum.getYHSDelaretype(""),
                YHSDeclareTypeEnum.getYHSDelaretype("Season")));
        assertEquals("nocityarea", FjsfPlaceMappingenum.getOrgplaceByzspm("101090203"));
        // A code with no mapping gives null rather than a default place.
        assertNull(FjsfPlaceMappingenum.getOrgplaceByzspm("101090401"));
        // An unknown type number gives empty text rather than null.
        assertEquals(List.of("count", "month", "fjsf", ""), List.of(VerificationDiffEnums.getTaxMainValueByZlValue("single"),
                VerificationDiffEnums.getTaxMainValueByZlValue("month"), VerificationTaxTypeEnums.getTypeByNumber("019"),
                VerificationTaxTypeEnums.getTypeByNumber("099")));
        // With zsxm "027" the expected id is not the given 77, with "001" it is 77 as text, and an
        // object with neither field yields empty text.
        assertEquals(List.of("1494965873226903552", "77", ""), List.of(
                TaxTypeAsZspmEnums.getZspmIdByDynamicObject(obj("x", "zspm", 77L, "zsxm", obj("y", "number", "027"))),
                TaxTypeAsZspmEnums.getZspmIdByDynamicObject(obj("x", "zspm", 77L, "zsxm", obj("y", "number", "001"))),
                TaxTypeAsZspmEnums.getZspmIdByDynamicObject(obj("x"))));
    }
}
