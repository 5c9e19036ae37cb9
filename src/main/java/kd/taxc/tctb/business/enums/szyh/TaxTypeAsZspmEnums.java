/*
 * Resolves the zspm id for a record. Two fixed zsxm numbers override whatever zspm id the record
 * carries, and every other record keeps its own zspm id.
 */
package kd.taxc.tctb.business.enums.szyh;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

public enum TaxTypeAsZspmEnums {
    WHSYJSF("026","1527638834936912896"),
    CJRJYBZJ("027","1494965873226903552");
    private String taxType;
    private String zspmId;

    TaxTypeAsZspmEnums(String taxType, String zspmId){
        this.taxType = taxType;
        this.zspmId = zspmId;
    }

    public String getTaxType() {
        return taxType;
    }

    public String getZspmId() {
        return zspmId;
    }

    /**
     * Returns an empty string, not null, when the number is not one of the two listed, which
     * getZspmIdByDynamicObject reads as "no override".
     */
    public static String getIdByTaxTypeNumber(String taxTypeNumber){
        for (TaxTypeAsZspmEnums type : TaxTypeAsZspmEnums.values()) {
            if (type.getTaxType().equals(taxTypeNumber)){
                return type.getZspmId();
            }
        }
        return "";
    }

    public static String getZspmIdByDynamicObject(DynamicObject dynamicObject){
        DynamicObject zspm = dynamicObject.getDynamicObject("zspm");
        // This check runs before the override lookup, so a record without a zspm returns "" even
        // if its zsxm number has an override.
        if (zspm == null)
            return "";

        String zspmId = zspm.getString("id");

        // Requires a non-null "zsxm" object whenever "zspm" is present, or this line throws; for
        // example a zsxm number of "027" replaces the record's zspm id with the CJRJYBZJ id.
        String taxTypeZspmId = getIdByTaxTypeNumber(dynamicObject.getDynamicObject("zsxm").getString("number"));
        if (StringUtils.isNotBlank(taxTypeZspmId))
            zspmId = taxTypeZspmId;
        return zspmId;
    }

    /**
     * The zspm's name, or an empty string when the record has no zspm.
     */
    public static String getZspmNameByDynamicObject(DynamicObject dynamicObject){
        DynamicObject zspm = dynamicObject.getDynamicObject("zspm");
        return zspm == null ? "" : zspm.getString("name");
    }
}
