// Stand-in for the persistence framework's unit-of-work manager: one unit of work per container transaction, or a local one.
package oracle.toplink.internal.ejb.cmp;

import oracle.toplink.internal.sessions.UnitOfWorkImpl;
import oracle.toplink.sessions.UnitOfWork;

public class UOWManager {
    protected PersistenceManagerBase persistenceManager;

    public UOWManager(PersistenceManagerBase pm) {
        this.persistenceManager = pm;
    }

    public UnitOfWork getOrCreateActiveUnitOfWork() {
        throw new UnsupportedOperationException();
    }

    public UnitOfWork acquireNonSynchronizedUnitOfWork() {
        throw new UnsupportedOperationException();
    }

    public void incrementCallDepthIfRequired(UnitOfWorkImpl uow) {
        throw new UnsupportedOperationException();
    }

    public void markObjectForUpdateIfRequired(Object bean, UnitOfWorkImpl uow) {
        throw new UnsupportedOperationException();
    }

    public void writeChangesIfRequired(UnitOfWorkImpl uow) {
        throw new UnsupportedOperationException();
    }

    public void writeChangesIfRequired() {
        throw new UnsupportedOperationException();
    }

    public boolean hasNonDeferredClasses() {
        throw new UnsupportedOperationException();
    }
}
