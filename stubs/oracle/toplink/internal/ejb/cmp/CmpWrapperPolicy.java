// Stand-in for the persistence framework's wrapper policy: hands beans out as client views and takes client views back as beans.
package oracle.toplink.internal.ejb.cmp;

import java.rmi.RemoteException;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

import oracle.toplink.internal.ejb.cmp.api.EntityDescriptor;
import oracle.toplink.internal.sessions.AbstractSession;

public abstract class CmpWrapperPolicy {
    protected EntityDescriptor entityDescriptor;
    protected EJBFactory ejbFactory;
    protected boolean isRemote;

    public CmpWrapperPolicy(EntityDescriptor entityDescriptor, EJBFactory ejbFactory, boolean isRemote) {
        this.entityDescriptor = entityDescriptor;
        this.ejbFactory = ejbFactory;
        this.isRemote = isRemote;
    }

    /** The bean a wrapper still caches, or null. */
    protected abstract Object getCachedObjectFromWrapper(Object proxy);

    /** The client view of a bean: its own wrapper, else a new one for its key. */
    public Object wrapObject(Object object) {
        if (object == null) {
            return null;
        }
        TopLinkCmpEntity bean = (TopLinkCmpEntity)object;
        Object wrapper = isRemote ? (Object)ejbFactory.getEJBObjectFor(bean) : ejbFactory.getEJBLocalObjectFor(bean);
        if (wrapper == null) {
            Object key = ejbFactory.createKeyUsingBean(bean);
            wrapper = isRemote ? (Object)ejbFactory.allocateEJBObject(key, bean) : ejbFactory.allocateEJBLocalObject(key, bean);
        }
        return wrapper;
    }

    /** The bean behind a client view: the one it caches, else the bean read by its key. */
    public Object unwrapObject(Object proxy, AbstractSession session) throws RemoteException {
        if (proxy == null) {
            return null;
        }
        Object bean = getCachedObjectFromWrapper(proxy);
        if (bean == null) {
            bean = ejbFactory.getPersistenceManager().getFinderManager().lookupBeanForInvocation(!isRemote, getPrimaryKey(proxy), session);
        }
        return bean;
    }

    /** The key a client view carries. */
    public Object getPrimaryKey(Object proxy) throws RemoteException {
        return proxy instanceof EJBObject ? ((EJBObject)proxy).getPrimaryKey() : ((EJBLocalObject)proxy).getPrimaryKey();
    }
}
