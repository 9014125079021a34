// Stand-in for the persistence framework's performance profiler that the session holds.
package oracle.toplink.tools.profiler;

import oracle.toplink.sessions.Session;

public class DMSPerformanceProfiler {
    protected Session session;

    public DMSPerformanceProfiler(Session session) {
        this.session = session;
    }

    public Session getSession() { return session; }
}
