/*
 * Pairs each tax cycle code with the tax-year field that groups its periods and the period numbers
 * that field takes.
 */
package kd.taxc.enums;

/**
 * 纳税周期：编码即核算体系期间明细中用于分组的字段，取值为各期间的序号
 */
public enum TaxCycleEnum {
    /**
     * Twelve values, "1" to "12", one for each monthly row HostExample writes.
     */
    MONTH("month", new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"}),
    SEASON("season", new String[]{"1", "2", "3", "4"}),
    HALFYEAR("halfyear", new String[]{"1", "2"}),
    YEAR("year", new String[]{"1"});

    private final String code;
    private final String[] taxYearValues;

    TaxCycleEnum(String code, String[] taxYearValues) {
        this.code = code;
        this.taxYearValues = taxYearValues;
    }

    public String getCode() {
        return code;
    }

    public String getTaxYearField() {
        // The grouping field name is the code itself, so the month cycle groups on a field named
        // "month".
        return code;
    }

    public String[] getTaxYearValues() {
        return taxYearValues;
    }

    /**
     * Exact, case-sensitive match: "Month" or null gives null, and callers must handle that.
     */
    public static TaxCycleEnum getTaxCycleEnumByCode(String code) {
        for (TaxCycleEnum value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
