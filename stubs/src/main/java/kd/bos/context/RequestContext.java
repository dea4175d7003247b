// Stand-in for the host platform's kd.bos.context.RequestContext: the current user of this one process.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    private long userId;
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return INSTANCE;
    }

    /** Runner's {@code login USERID}. */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getTraceId() {
        return traceId;
    }
}
