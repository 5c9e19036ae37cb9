/*
 * Codes that deadline-type fields on a calendar rule are compared with.
 */
package kd.taxc.enums;

/**
 * 截止日期类型：期末当天、期末之后、期末之前
 */
public enum TaxCalendarEndDayEnum {
    ENDDAY("1"),
    /**
     * HostExample's calendar rule uses this code for both of its deadline types.
     */
    AFTERENDDAY("2"),
    BEFOREENDDAY("3");

    private final String code;

    TaxCalendarEndDayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
