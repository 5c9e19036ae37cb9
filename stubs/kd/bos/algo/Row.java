package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Stand-in for the platform: one row of a DataSet, by column name (any case).
 */
public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String column) {
        Object value = values.get(column.toLowerCase());
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        String value = getString(column);
        return value == null || value.isEmpty() ? null : new BigDecimal(value).longValue();
    }
}
