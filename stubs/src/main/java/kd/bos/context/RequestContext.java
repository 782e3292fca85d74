// Stand-in for the host platform's request context: the signed-in user of this process, set by the runner
// (system property faf.user.id, default 1).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("faf.user.id", 1L);
    }
}
