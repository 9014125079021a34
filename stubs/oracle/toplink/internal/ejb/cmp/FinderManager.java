// Stand-in for the persistence framework's finder manager: runs a bean's finders and hands their results out as client views.
package oracle.toplink.internal.ejb.cmp;

import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.ejb.FinderException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.ObjectNotFoundException;

import oracle.toplink.internal.sessions.AbstractSession;
import oracle.toplink.internal.sessions.UnitOfWorkImpl;
import oracle.toplink.queryframework.ObjectLevelReadQuery;

public class FinderManager {
    protected PersistenceManagerBase persistenceManager;

    public FinderManager(PersistenceManagerBase pm) {
        this.persistenceManager = pm;
    }

    /** A new or absent container transaction reads the shared session, else the transaction's unit of work. */
    protected AbstractSession getSession(boolean isNewOrNullTransaction) {
        return isNewOrNullTransaction ? persistenceManager.getSession() : (AbstractSession)persistenceManager.getUOWManager().getOrCreateActiveUnitOfWork();
    }

    protected Object readByKey(Object pk, AbstractSession session) {
        return session.readObject(persistenceManager.getDescriptor(), persistenceManager.getEJBFactory().createPrimaryKeyVector(pk));
    }

    protected Vector execute(String finderName, Vector args, boolean isNewOrNullTransaction) {
        ObjectLevelReadQuery query = (ObjectLevelReadQuery)persistenceManager.getDescriptor().getQueryManager().getQuery(finderName);
        return getSession(isNewOrNullTransaction).executeQuery(query, args);
    }

    protected Object wrap(Object bean, boolean isLocal) {
        return persistenceManager.getWrapperPolicy(!isLocal).wrapObject(bean);
    }

    protected ObjectNotFoundException notFound(String finderName, Object args) {
        return new ObjectNotFoundException("No bean [" + persistenceManager.getBeanName() + "] found by " + finderName + " " + args);
    }

    public Object findByPrimaryKey(boolean isLocal, Object pk, boolean isNewOrNullTransaction) throws FinderException {
        Object bean = readByKey(pk, getSession(isNewOrNullTransaction));
        if (bean == null) {
            throw notFound("findByPrimaryKey", pk);
        }
        return wrap(bean, isLocal);
    }

    public Object findOne(boolean isLocal, String finderName, Method finder, Vector args, boolean isNewOrNullTransaction) throws FinderException {
        Vector beans = execute(finderName, args, isNewOrNullTransaction);
        if (beans.isEmpty()) {
            throw notFound(finderName, args);
        }
        return wrap(beans.firstElement(), isLocal);
    }

    public Collection findCollection(boolean isLocal, String finderName, Method finder, Vector args, boolean isNewOrNullTransaction) throws FinderException {
        Vector views = new Vector();
        for (Iterator i = execute(finderName, args, isNewOrNullTransaction).iterator(); i.hasNext();) {
            views.add(wrap(i.next(), isLocal));
        }
        return views;
    }

    /** Enumerations are the remote client views of EJB 1.1 finders. */
    public Enumeration findEnumeration(String finderName, Method finder, Vector args, boolean isNewOrNullTransaction) throws FinderException {
        return ((Vector)findCollection(false, finderName, finder, args, isNewOrNullTransaction)).elements();
    }

    /** The bean of that key in the session, which must exist and not be removed. */
    public TopLinkCmpEntity lookupBeanForInvocation(boolean isLocal, Object pk, AbstractSession session) throws NoSuchObjectException {
        TopLinkCmpEntity bean = (TopLinkCmpEntity)readByKey(pk, session);
        if (bean == null || bean.isDeleted() || (session instanceof UnitOfWorkImpl && ((UnitOfWorkImpl)session).isDeleted(bean))) {
            String message = "No bean [" + persistenceManager.getBeanName() + "] with key [" + pk + "]";
            if (isLocal) {
                throw new NoSuchObjectLocalException(message);
            }
            throw new NoSuchObjectException(message);
        }
        return bean;
    }
}
