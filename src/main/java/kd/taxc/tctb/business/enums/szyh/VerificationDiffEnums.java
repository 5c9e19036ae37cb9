/*
 * Translates a value into the value the tax main data expects. Unmapped values pass through
 * unchanged.
 */
package kd.taxc.tctb.business.enums.szyh;

public enum VerificationDiffEnums {
    TAX_LIMIT_SINGLE("single","count");
    private final String zlValue;
    private final String taxMainValue;

    VerificationDiffEnums(String zlValue,String taxMainValue){
        this.zlValue =zlValue;
        this.taxMainValue = taxMainValue;
    }

    public String getZlValue() {
        return zlValue;
    }
    public String getTaxMainValue() {
        return taxMainValue;
    }
    public static String getTaxMainValueByZlValue(String zlValue){
        // "single" becomes "count"; any other input, such as "month" or null, finds no match and
        // is returned as given.
        for (VerificationDiffEnums diffEnums : VerificationDiffEnums.values()) {
            if (diffEnums.getZlValue().equals(zlValue)){
                return diffEnums.getTaxMainValue();
            }
        }
        return zlValue;
    }
}
