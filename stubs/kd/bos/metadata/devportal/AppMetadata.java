package kd.bos.metadata.devportal;

/**
 * Stand-in for the platform: the metadata of a business application, its name.
 */
public class AppMetadata {
    private final String name;

    public AppMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
