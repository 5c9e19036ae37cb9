package kd.bos.metadata.domainmodel;

/**
 * Stand-in for the platform: the model type that a binder serializes for.
 */
public class DomainModelType {
    private final String name;

    private DomainModelType(String name) {
        this.name = name;
    }

    public static DomainModelType getDomainModelType(String name, boolean reload) {
        return new DomainModelType(name);
    }

    public String getName() {
        return name;
    }
}
