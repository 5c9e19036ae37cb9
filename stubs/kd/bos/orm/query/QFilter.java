package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

/**
 * Stand-in for the platform: a filter on one property (a path; "1" is the literal 1), with and/or
 * filters chained onto it and applied left to right. A path across an entry collection matches
 * when any row matches.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    /** Whether the object passes this filter and the filters chained onto it. */
    public boolean test(DynamicObject object) {
        boolean result = testOwn(object);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(object);
            result = (Boolean) nest[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject object) {
        if ("1".equals(property)) {
            return DataStore.matches(1, cp, value);
        }
        List<Object> values = DataStore.values(object, property);
        if (values.isEmpty()) {
            return DataStore.matches(null, cp, value);
        }
        return values.stream().anyMatch(v -> DataStore.matches(v, cp, value));
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " +" + nests.size());
    }
}
