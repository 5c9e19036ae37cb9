/*
 * Describes one compared field of a tax type, looked up by code within a type's field list.
 */
package kd.taxc.enums;

import java.util.List;
import java.util.function.Supplier;

/**
 * 税种版本记录的字段：编码、名称，以及编码到名称的映射（Map）或显示格式（TaxVerInfoFormat）
 */
public class TaxVerInfoBean {
    private final String code;
    private final String name;
    private final Supplier<?> fieldCode2NameMapSupplier;

    public TaxVerInfoBean(String code, String name, Supplier<?> fieldCode2NameMapSupplier) {
        this.code = code;
        this.name = name;
        this.fieldCode2NameMapSupplier = fieldCode2NameMapSupplier;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * The supplier is untyped, so callers cast its result to a Map or a TaxVerInfoFormat.
     */
    public Supplier<?> getFieldCode2NameMapSupplier() {
        return fieldCode2NameMapSupplier;
    }

    /**
     * Case-insensitive first match: "ENABLE" finds the enable bean. A null or unknown code gives
     * null, and a bean with a null code throws.
     */
    public static TaxVerInfoBean getEnumByCode(String code, List<TaxVerInfoBean> beans) {
        for (TaxVerInfoBean bean : beans) {
            if (bean.getCode().equalsIgnoreCase(code)) {
                return bean;
            }
        }
        return null;
    }
}
