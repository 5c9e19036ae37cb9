/*
 * Maps a stamp-tax period code (the taxlimit) to a declare-type code through getYHSDelaretype.
 * Every period except "single" maps to "aqsb", while "single", an empty input and any unknown code
 * all fall back to "acsb".
 */
package kd.taxc.tctb.business.enums;

import kd.bos.dataentity.utils.StringUtils;

public enum YHSDeclareTypeEnum {
    YEAR("year","aqsb"),
    SEASON("season","aqsb"),
    MONTH("month","aqsb"),
    HALFYEAR("halfyear","aqsb"),
    SINGLE("single","acsb");

    private String taxlimit;
    private String delaretype;

    YHSDeclareTypeEnum(String taxlimit,String delaretype){
        this.taxlimit=taxlimit;
        this.delaretype=delaretype;
    }

    public String getTaxlimit() {
        return taxlimit;
    }

    public void setTaxlimit(String taxlimit) {
        this.taxlimit = taxlimit;
    }

    public String getDelaretype() {
        return delaretype;
    }

    public void setDelaretype(String delaretype) {
        this.delaretype = delaretype;
    }

    public static String getYHSDelaretype(String taxlimit){
        if (StringUtils.isEmpty(taxlimit)){
            return "acsb";
        }
        // Scans the constants in declaration order and returns the first exact match; for example
        // "season" matches SEASON and yields "aqsb".
        for (YHSDeclareTypeEnum declareType:YHSDeclareTypeEnum.values()){
            if (declareType.getTaxlimit().equals(taxlimit)){
                return declareType.getDelaretype();
            }
        }
        // Reached for codes no constant carries, such as "weekly", so the caller always gets a
        // non-null code.
        return "acsb";
    }
}
