package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform: the type of a schemaless DynamicObject. It has a name and collects the
 * property names set on its objects; entry rows of a collection share one child type.
 */
public class DynamicObjectType {
    private final String name;
    private final Set<String> properties = new LinkedHashSet<>();
    private final Map<String, DynamicObjectType> rowTypes = new ConcurrentHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The property names set on objects of this type so far, in the order first seen. */
    public List<String> getProperties() {
        synchronized (properties) {
            return new ArrayList<>(properties);
        }
    }

    public void addProperty(String property) {
        synchronized (properties) {
            properties.add(property);
        }
    }

    /** The shared type of the rows of the entry collection {@code property}. */
    public DynamicObjectType getRowType(String property) {
        return rowTypes.computeIfAbsent(property, p -> new DynamicObjectType(name + "." + p));
    }
}
