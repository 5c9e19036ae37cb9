package kd.bos.db;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform: the one in-memory data store behind the service helpers, DB and TX,
 * entity name -> (id -> object). It keeps and hands out deep copies, and holds the loose value
 * comparison that filters and sorting use.
 */
public final class DataStore {
    private static final CloneUtils COPY = new CloneUtils(false, false);
    private static Map<String, Map<Object, DynamicObject>> data = new LinkedHashMap<>();

    private DataStore() {
    }

    /** Stores a copy; an object without id first gets DB.genLongId written into it. */
    public static synchronized void put(DynamicObject object) {
        Object id = object.get("id");
        if (id == null || "".equals(id) || Long.valueOf(0L).equals(key(id))) {
            object.set("id", DB.genLongId(object.getDataEntityType().getName()));
        }
        data.computeIfAbsent(object.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(key(object.get("id")), copy(object));
    }

    /** Copies of the entity's objects that pass every filter, sorted by orderBy, cut at top (<0: all). */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : data.getOrDefault(entity, new HashMap<>()).values()) {
            if (passes(object, filters)) {
                result.add(copy(object));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(comparator(orderBy));
        }
        return top >= 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        Collection<DynamicObject> objects = data.getOrDefault(entity, new HashMap<>()).values();
        int before = objects.size();
        objects.removeIf(object -> passes(object, filters));
        return before - objects.size();
    }

    /** Drops the entity's objects whose id is not in ids. */
    public static synchronized void retain(String entity, Set<Object> ids) {
        data.getOrDefault(entity, new HashMap<>()).keySet().removeIf(id -> !ids.contains(id));
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        data.forEach((entity, objects) -> {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            objects.forEach((id, object) -> rows.put(id, copy(object)));
            copy.put(entity, rows);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        data = snapshot;
    }

    /** The key an id is stored under: a number as a Long, anything else as its text. */
    public static Object key(Object id) {
        Object value = normalize(id);
        BigDecimal number = number(value);
        return number != null ? (Object) number.longValue() : String.valueOf(value);
    }

    private static DynamicObject copy(DynamicObject object) {
        return (DynamicObject) COPY.clone(object);
    }

    private static boolean passes(DynamicObject object, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Every value the path reaches; a path through an entry collection reaches one per row. */
    public static List<Object> values(Object current, String path) {
        List<Object> out = new ArrayList<>();
        collect(current, path, out);
        return out;
    }

    /** The first value the path reaches, or null. */
    public static Object first(Object current, String path) {
        List<Object> values = values(current, path);
        return values.isEmpty() ? null : values.get(0);
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
        } else if (current instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) current;
            int dot = path.indexOf('.');
            if (dot < 0 || object.getDataEntityType().getProperties().contains(path)) {
                Object value = object.get(path);
                if (value != null) {
                    out.add(value);
                }
            } else {
                collect(object.get(path.substring(0, dot)), path.substring(dot + 1), out);
            }
        } else if (current != null && "id".equals(path)) {
            out.add(current);
        }
    }

    public static boolean matches(Object actual, String cp, Object expected) {
        Integer c = compare(actual, expected);
        switch (cp.trim().toLowerCase()) {
            case "=":
                return c != null && c == 0;
            case "!=":
            case "<>":
                return c == null || c != 0;
            case ">":
                return c != null && c > 0;
            case ">=":
                return c != null && c >= 0;
            case "<":
                return c != null && c < 0;
            case "<=":
                return c != null && c <= 0;
            case "in":
                return elements(expected).stream().anyMatch(e -> matches(actual, "=", e));
            case "not in":
                return elements(expected).stream().noneMatch(e -> matches(actual, "=", e));
            case "is null":
                return actual == null;
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private static List<Object> elements(Object expected) {
        if (expected instanceof Collection) {
            return new ArrayList<>((Collection<?>) expected);
        }
        if (expected instanceof Object[]) {
            return Arrays.asList((Object[]) expected);
        }
        List<Object> single = new ArrayList<>();
        single.add(expected);
        return single;
    }

    /**
     * Loose comparison: an object by its id, numbers by value whatever their type or text, Boolean
     * true as "1", dates by time (against a number: epoch millis; against text: the parsed date).
     * Null when the two cannot be compared (one of them null).
     */
    public static Integer compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        if (a instanceof Date || b instanceof Date) {
            Long ta = time(a);
            Long tb = time(b);
            return ta == null || tb == null ? null : Long.compare(ta, tb);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get("id");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    private static Long time(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = (x, y) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (x, y) -> {
                Object ox = first(x, path);
                Object oy = first(y, path);
                Integer c = compare(ox, oy);
                return c != null ? c : (ox == null ? -1 : 1);
            };
            result = result.thenComparing(desc ? one.reversed() : one);
        }
        return result;
    }
}
