package kd.bos.entity.filter;

/**
 * Stand-in for the platform: one value of a filter row.
 */
public class FilterValue {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
