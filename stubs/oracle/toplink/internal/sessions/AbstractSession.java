// Stand-in for the persistence framework's base session: properties, the project, the shared cache and reads.
package oracle.toplink.internal.sessions;

import java.util.HashMap;
import java.util.Map;

import oracle.toplink.sessions.Session;
import oracle.toplink.sessions.UnitOfWork;

public abstract class AbstractSession implements Session {
    protected Map properties = new HashMap();

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public UnitOfWork getActiveUnitOfWork() {
        throw new UnsupportedOperationException();
    }

    public Sequencing getSequencing() {
        throw new UnsupportedOperationException();
    }

    /** Nothing to release for a session that is not a unit of work. */
    public void release() {
    }

    /** How the session's descriptors get their sequence numbers. */
    public static class Sequencing {
        public boolean shouldAcquireValueAfterInsert(Class javaClass) {
            throw new UnsupportedOperationException();
        }
    }
}
