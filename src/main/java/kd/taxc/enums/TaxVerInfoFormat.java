/*
 * Display formatter for a version field; the zzs taxenddate one formats value as a date.
 */
package kd.taxc.enums;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 税种版本字段值的显示格式
 */
public interface TaxVerInfoFormat {

    String format(DynamicObject data, Object value);
}
