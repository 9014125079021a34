// Stand-in for the persistence framework's unit-of-work manager: one unit of work per container transaction, committed by a
// synchronization before the transaction completes and released after; local ones for calls
// outside a transaction; writes ahead of commit for non-deferred descriptors.
package oracle.toplink.internal.ejb.cmp;

import java.util.Iterator;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import oracle.toplink.internal.sessions.DatabaseSessionImpl;
import oracle.toplink.internal.sessions.UnitOfWorkImpl;
import oracle.toplink.sessions.UnitOfWork;

public class UOWManager {
    protected PersistenceManagerBase persistenceManager;

    public UOWManager(PersistenceManagerBase pm) {
        this.persistenceManager = pm;
    }

    public UnitOfWork getOrCreateActiveUnitOfWork() {
        final DatabaseSessionImpl session = (DatabaseSessionImpl)persistenceManager.getSession();
        UnitOfWork active = session.getActiveUnitOfWork();
        if (active != null) {
            return active;
        }
        final Transaction transaction = persistenceManager.getTransaction();
        final UnitOfWorkImpl uow = session.acquireUnitOfWork();
        try {
            transaction.registerSynchronization(new Synchronization() {
                public void beforeCompletion() {
                    uow.commit();
                }

                public void afterCompletion(int status) {
                    session.getActiveUnitsOfWork().remove(transaction);
                    if (status != Status.STATUS_COMMITTED) {
                        uow.release();
                    }
                }
            });
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot join the container transaction", exception);
        }
        session.getActiveUnitsOfWork().put(transaction, uow);
        return uow;
    }

    public UnitOfWork acquireNonSynchronizedUnitOfWork() {
        return ((DatabaseSessionImpl)persistenceManager.getSession()).acquireUnitOfWork();
    }

    /** Whether some bean of the jar writes its creates before commit. */
    public boolean hasNonDeferredClasses() {
        for (Iterator i = persistenceManager.getProjectDeployment().getProject().getDescriptors().values().iterator(); i.hasNext();) {
            if (((oracle.toplink.descriptors.ClassDescriptor)i.next()).getCMPPolicy().getNonDeferredCreateTime() != 0) {
                return true;
            }
        }
        return false;
    }

    public void incrementCallDepthIfRequired(UnitOfWorkImpl uow) {
        if (hasNonDeferredClasses()) {
            uow.callDepth++;
        }
    }

    /** A bean of a non-deferred descriptor marks its unit of work to write at the end of the call. */
    public void markObjectForUpdateIfRequired(Object bean, UnitOfWorkImpl uow) {
        if (persistenceManager.getDescriptor().getCMPPolicy().getNonDeferredCreateTime() != 0) {
            uow.shouldWriteChanges = true;
        }
    }

    public void writeChangesIfRequired(UnitOfWorkImpl uow) {
        if (uow.shouldWriteChanges) {
            uow.shouldWriteChanges = false;
            uow.writeChanges();
        }
    }

    /** At the end of the outermost call in a container transaction, writes what was marked. */
    public void writeChangesIfRequired() {
        UnitOfWorkImpl uow = (UnitOfWorkImpl)persistenceManager.getSession().getActiveUnitOfWork();
        if (uow != null && hasNonDeferredClasses() && --uow.callDepth <= 0) {
            writeChangesIfRequired(uow);
        }
    }
}
