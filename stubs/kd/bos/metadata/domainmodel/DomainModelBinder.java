package kd.bos.metadata.domainmodel;

/**
 * Stand-in for the platform: binds beans of a domain model for serialization; beans are mapped by
 * their getters and setters.
 */
public class DomainModelBinder {
    private final DomainModelType modelType;
    private boolean writeInheritFlag;

    public DomainModelBinder(DomainModelType modelType) {
        this.modelType = modelType;
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
        this.writeInheritFlag = writeInheritFlag;
    }

    @Override
    public String toString() {
        return modelType.getName() + (writeInheritFlag ? " (inherit)" : "");
    }
}
