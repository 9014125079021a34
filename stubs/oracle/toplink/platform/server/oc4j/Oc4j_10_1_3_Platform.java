// Stand-in for the persistence framework's server platform for the container, in CMP mode or not.
package oracle.toplink.platform.server.oc4j;

import oracle.toplink.internal.sessions.DatabaseSessionImpl;

public class Oc4j_10_1_3_Platform {
    protected DatabaseSessionImpl session;
    protected boolean isCMP;

    public Oc4j_10_1_3_Platform(DatabaseSessionImpl session) {
        this.session = session;
    }

    public boolean isCMP() { return isCMP; }
    public void setIsCMP(boolean isCMP) { this.isCMP = isCMP; }
}
