/*
 * Maps a tax-type code to the name of its compare method. Codes xfs and hjbhs, present in
 * TaxTypeComboEnum, have no entry here.
 */
package kd.taxc.tctb.business.enums.szyh;

public enum CompareMethodEnums {
    ZZS("zzs","compareDataForZzs"),
    QYSDS("qysds","compareDataForQysds"),
    FJSF("fjsf","compareDataForFjsf"),
    YHS("yhs","compareDataForYhs"),
    QTSF("qtsf","compareDataForQtsf");

    private String key;
    private String methodName;

    CompareMethodEnums(String key, String methodName){
        this.key = key;
        this.methodName = methodName;
    }

    public String getKey() {
        return key;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * An unknown or null type gives an empty string, not null.
     */
    public static String getMethodNameByKey(String key){
        for (CompareMethodEnums value : CompareMethodEnums.values()) {
            // Case-sensitive: "ZZS" matches nothing and gives "".
            if (value.getKey().equals(key)){
                return value.getMethodName();
            }
        }
        return "";
    }
}
