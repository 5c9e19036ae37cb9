package kd.bos.context;

/**
 * Stand-in for the platform: the one request context, with a fixed current user.
 */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private static final long CURRENT_USER_ID = 10001L;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return CURRENT_USER_ID;
    }

    public String getUserId() {
        return String.valueOf(CURRENT_USER_ID);
    }
}
