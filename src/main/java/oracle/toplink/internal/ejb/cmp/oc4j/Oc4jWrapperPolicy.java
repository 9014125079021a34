package oracle.toplink.internal.ejb.cmp.oc4j;

import com.oracle.server.ejb.persistence.container.WrapperObject;

import oracle.toplink.internal.ejb.cmp.CmpWrapperPolicy;
import oracle.toplink.internal.ejb.cmp.EJBFactory;
import oracle.toplink.internal.ejb.cmp.TopLinkCmpEntity;
import oracle.toplink.internal.ejb.cmp.api.EntityDescriptor;

/**
 * Subclass for Oc4j.
 * Obtains the cached bean from the OC4J wrapper object, as long as
 * the bean is still valid.
 */
public class Oc4jWrapperPolicy extends CmpWrapperPolicy {

    /**
     ** WrapperPolicy constructor
     **/
    public Oc4jWrapperPolicy(EntityDescriptor entityDescriptor, EJBFactory ejbFactory,
                          boolean isRemote) {
        super(entityDescriptor, ejbFactory, isRemote);
    }

    protected Object getCachedObjectFromWrapper(Object proxy) {
        WrapperObject wrapper = (WrapperObject)proxy;
        // The wrapper's cached bean may be null, and that null is returned as is.
        TopLinkCmpEntity bean = (TopLinkCmpEntity)wrapper.getCachedBean();

        if(bean != null) {
            Oc4jPersistenceManager oc4jPM = 
                (Oc4jPersistenceManager)bean.getPersistenceManagerTopLink();
            // A cached bean is returned only while its persistence manager still accepts it for
            // the wrapper's primary key. Otherwise null is returned.
            if (oc4jPM.isBeanValid(bean, wrapper.getPrimaryKey())) {
                return bean;
            } else {
                return null; // cached bean is no longer valid
            }
        }

        return bean;
    }
}
