package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

/**
 * Stand-in for the platform: the outermost handle snapshots the store; if any handle is marked
 * for rollback, closing the outermost one restores the snapshot.
 */
public class TXHandle implements AutoCloseable {
    private static int depth;
    private static boolean rollback;
    private static Map<String, Map<Object, DynamicObject>> snapshot;

    static synchronized TXHandle open() {
        if (depth++ == 0) {
            rollback = false;
            snapshot = DataStore.snapshot();
        }
        return new TXHandle();
    }

    public void markRollback() {
        synchronized (TXHandle.class) {
            rollback = true;
        }
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            if (--depth == 0) {
                if (rollback) {
                    DataStore.restore(snapshot);
                }
                snapshot = null;
            }
        }
    }
}
