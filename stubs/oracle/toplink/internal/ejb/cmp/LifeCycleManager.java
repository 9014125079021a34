// Stand-in for the persistence framework's bean life cycle callbacks that the session runs.
package oracle.toplink.internal.ejb.cmp;

import oracle.toplink.internal.sessions.AbstractSession;

public abstract class LifeCycleManager {
    protected PersistenceManagerBase persistenceManager;

    public LifeCycleManager(PersistenceManagerBase pm) {
        this.persistenceManager = pm;
    }

    public PersistenceManagerBase getPersistenceManager() {
        return persistenceManager;
    }

    protected abstract EJBFactory getEJBFactory();

    public abstract void invokeEJBLoad(Object object, AbstractSession session);

    public abstract void invokeEJBStore(Object object, AbstractSession session);

    /** Runs after a bean's row is inserted. */
    public abstract void postInsert(Object object, AbstractSession session);
}
