package kd.bos.entity.filter;

/**
 * Stand-in for the platform: compare types of a filter row; an id is the QFilter operator.
 */
public enum CompareTypeEnum {
    LESSOREQUAL("<="),
    LASTNDAYS("lastndays");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
