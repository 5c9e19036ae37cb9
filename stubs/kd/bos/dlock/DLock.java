package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform: a lock by key inside this JVM. tryLock never waits; unlock releases
 * only a lock this instance holds.
 */
public class DLock {
    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        return HOLDERS.putIfAbsent(key, this) == null;
    }

    public void unlock() {
        HOLDERS.remove(key, this);
    }
}
