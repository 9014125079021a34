// Stand-in for the persistence framework's finder manager: runs a bean's finders and hands their results out as client views.
package oracle.toplink.internal.ejb.cmp;

import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import javax.ejb.FinderException;

import oracle.toplink.internal.sessions.AbstractSession;

public class FinderManager {
    protected PersistenceManagerBase persistenceManager;

    public FinderManager(PersistenceManagerBase pm) {
        this.persistenceManager = pm;
    }

    public Object findByPrimaryKey(boolean isLocal, Object pk, boolean isNewOrNullTransaction) throws FinderException {
        throw new UnsupportedOperationException();
    }

    public Object findOne(boolean isLocal, String finderName, Method finder, Vector args, boolean isNewOrNullTransaction) throws FinderException {
        throw new UnsupportedOperationException();
    }

    public Collection findCollection(boolean isLocal, String finderName, Method finder, Vector args, boolean isNewOrNullTransaction) throws FinderException {
        throw new UnsupportedOperationException();
    }

    public Enumeration findEnumeration(String finderName, Method finder, Vector args, boolean isNewOrNullTransaction) throws FinderException {
        throw new UnsupportedOperationException();
    }

    public TopLinkCmpEntity lookupBeanForInvocation(boolean isLocal, Object pk, AbstractSession session) throws NoSuchObjectException {
        throw new UnsupportedOperationException();
    }
}
