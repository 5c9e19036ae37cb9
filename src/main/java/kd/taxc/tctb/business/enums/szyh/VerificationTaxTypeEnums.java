/*
 * Maps a tax-type number to a verification group code through getTypeByNumber. Several numbers
 * share one group, for example "006", "019" and "020" all map to "fjsf".
 */
package kd.taxc.tctb.business.enums.szyh;

public enum VerificationTaxTypeEnums {

    ZZS("zzs","001"),
    YHS("yhs","008"),
    FJS_1("fjsf","006"),
    FJS_2("fjsf","019"),
    FJS_3("fjsf","020"),

    QTSF_1("qtsf","028"),
    QTSF_2("qtsf","030"),
    QTSF_3("qtsf","031"),
    QTSF_4("qtsf","026"),
    QTSF_5("qtsf","027"),

    QYSDS("qysds","003"),
    ;
    private String type;
    private String number;

    VerificationTaxTypeEnums(String type, String number){
        this.type=type;
        this.number=number;
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    public static String getTypeByNumber(String number){
        // First exact match wins and each number appears once; "026" yields "qtsf", and an unknown
        // or null number yields an empty string instead of null.
        for (VerificationTaxTypeEnums value : VerificationTaxTypeEnums.values()) {
            if (value.getNumber().equals(number)){
                return value.getType();
            }
        }
        return "";
    }
}
