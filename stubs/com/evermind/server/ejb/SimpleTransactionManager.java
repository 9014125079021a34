// Stand-in for the container's JTA transaction manager: one transaction per thread, with
// rollback-only marking and synchronizations run around commit.
package com.evermind.server.ejb;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public class SimpleTransactionManager implements TransactionManager {
    private final ThreadLocal current = new ThreadLocal();

    public void begin() throws SystemException {
        // A nested begin throws SystemException here, where JTA throws NotSupportedException for a
        // manager without nested transactions.
        if (current.get() != null) {
            throw new SystemException("A transaction is already active");
        }
        current.set(new SimpleTransaction());
    }

    public void commit() throws RollbackException, SystemException {
        // With no transaction on the thread this fails with NullPointerException, where JTA throws
        // IllegalStateException; rollback and setRollbackOnly do the same.
        SimpleTransaction transaction = (SimpleTransaction)getTransaction();
        current.set(null);
        transaction.commit();
    }

    public void rollback() throws SystemException {
        SimpleTransaction transaction = (SimpleTransaction)getTransaction();
        current.set(null);
        transaction.rollback();
    }

    public Transaction getTransaction() {
        return (Transaction)current.get();
    }

    public int getStatus() throws SystemException {
        return getTransaction() == null ? Status.STATUS_NO_TRANSACTION : getTransaction().getStatus();
    }

    public void setRollbackOnly() throws SystemException {
        getTransaction().setRollbackOnly();
    }

    /**
     * These three throw UnsupportedOperationException here, as do enlistResource and
     * delistResource below, though JTA defines all of them.
     */
    public void setTransactionTimeout(int seconds) {
        throw new UnsupportedOperationException();
    }

    public Transaction suspend() {
        throw new UnsupportedOperationException();
    }

    public void resume(Transaction transaction) {
        throw new UnsupportedOperationException();
    }

    static class SimpleTransaction implements Transaction {
        private int status = Status.STATUS_ACTIVE;
        private final List synchronizations = new ArrayList();

        public int getStatus() { return status; }
        public void setRollbackOnly() { status = Status.STATUS_MARKED_ROLLBACK; }

        public void registerSynchronization(Synchronization synchronization) {
            synchronizations.add(synchronization);
        }

        /** Runs beforeCompletion, then commits unless marked or failed, then afterCompletion. */
        public void commit() throws RollbackException {
            RuntimeException failure = null;
            try {
                for (int i = 0; i < synchronizations.size() && status == Status.STATUS_ACTIVE; i++) {
                    ((Synchronization)synchronizations.get(i)).beforeCompletion();
                }
            } catch (RuntimeException exception) {
                failure = exception;
            }
            if (failure != null || status != Status.STATUS_ACTIVE) {
                rollback();
                throw (RollbackException)new RollbackException("Transaction rolled back").initCause(failure);
            }
            complete(Status.STATUS_COMMITTED);
        }

        public void rollback() {
            complete(Status.STATUS_ROLLEDBACK);
        }

        private void complete(int finalStatus) {
            status = finalStatus;
            for (int i = 0; i < synchronizations.size(); i++) {
                ((Synchronization)synchronizations.get(i)).afterCompletion(finalStatus);
            }
        }

        public boolean enlistResource(XAResource resource) {
            throw new UnsupportedOperationException();
        }

        public boolean delistResource(XAResource resource, int flag) {
            throw new UnsupportedOperationException();
        }
    }
}
