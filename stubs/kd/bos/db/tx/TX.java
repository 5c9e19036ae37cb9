package kd.bos.db.tx;

/**
 * Stand-in for the platform: opens a transaction on the in-memory store; a nested one joins the
 * outer one.
 */
public class TX {

    public static TXHandle required() {
        return TXHandle.open();
    }
}
