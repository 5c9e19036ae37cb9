/*
 * Maps a tax-type code to the name of its convert method. There is no entry for xfs or hjbhs.
 */
package kd.taxc.tctb.business.enums.szyh;

public enum CovertMethodEnums {
    ZZS("zzs","convertDataForZzs"),
    QYSDS("qysds","convertDataForQysds"),
    FJSF("fjsf","convertDataForFjsf"),
    YHS("yhs","convertDataForYhs"),
    QTSF("qtsf","convertDataForQtsf");

    private String key;
    private String methodName;

    CovertMethodEnums(String key, String methodName){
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
        for (CovertMethodEnums value : CovertMethodEnums.values()) {
            // Case-sensitive exact match; callers must treat "" as no method.
            if (value.getKey().equals(key)){
                return value.getMethodName();
            }
        }
        return "";
    }
}
