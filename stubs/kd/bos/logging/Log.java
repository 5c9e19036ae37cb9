package kd.bos.logging;

/**
 * Stand-in for the platform: a logger; "{}" placeholders are filled with the arguments, and a
 * trailing Throwable is printed.
 */
public interface Log {

    void info(String message, Object... args);

    void error(String message, Object... args);
}
