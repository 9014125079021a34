// Stand-in for the persistence framework's base session: properties, the project's descriptors, and reads by key or query.
package oracle.toplink.internal.sessions;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.queryframework.ObjectLevelReadQuery;
import oracle.toplink.sessions.DatabaseLogin;
import oracle.toplink.sessions.Project;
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

    public abstract Project getProject();

    public ClassDescriptor getDescriptor(Class javaClass) {
        return getProject().getClassDescriptor(javaClass);
    }

    public abstract UnitOfWork getActiveUnitOfWork();

    public Sequencing getSequencing() {
        return new Sequencing(getProject().getLogin());
    }

    /** Nothing to release for a session that is not a unit of work. */
    public void release() {
    }

    /** The object with that key, or null when there is none. */
    public abstract Object readObject(ClassDescriptor descriptor, Vector key);

    /** The objects the query's EJB QL selects with the given arguments. */
    public abstract Vector executeQuery(ObjectLevelReadQuery query, Vector arguments);

    /**
     * Table sequencing takes keys from the login's sequence table before the insert; native
     * sequencing has the database generate them at the insert.
     */
    public static class Sequencing {
        protected DatabaseLogin login;

        public Sequencing(DatabaseLogin login) {
            this.login = login;
        }

        public boolean shouldAcquireValueAfterInsert(Class javaClass) {
            return login.shouldUseNativeSequencing();
        }
    }
}
