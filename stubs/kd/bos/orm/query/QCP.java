package kd.bos.orm.query;

/**
 * Stand-in for the platform: the compare operators of QFilter.
 */
public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
}
