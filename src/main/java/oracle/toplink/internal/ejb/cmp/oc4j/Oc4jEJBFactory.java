package oracle.toplink.internal.ejb.cmp.oc4j;

import com.evermind.server.ejb.OracleEntityContext;
import com.oracle.server.ejb.persistence.container.ContainerCallback;
import com.oracle.server.ejb.persistence.container.WrapperObject;
import com.oracle.server.ejb.persistence.pm.CmpEntityBean;

import java.rmi.RemoteException;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;

import oracle.toplink.internal.descriptors.TopLinkEntity;
import oracle.toplink.internal.ejb.cmp.EJBFactory;
import oracle.toplink.internal.ejb.cmp.PersistenceManagerBase;
import oracle.toplink.internal.ejb.cmp.TopLinkCmpEntity;
import oracle.toplink.internal.ejb.cmp.api.EntityDescriptor;
import oracle.toplink.internal.sessions.UnitOfWorkImpl;
import oracle.toplink.sessions.UnitOfWork;

/**
 * INTERNAL:
 * 
 * Oracle specific EJBFactory implementation. Beans and EJB wrappers are
 * allocated and released through the OC4J container callbacks.
 * 
 *  
 */
public class Oc4jEJBFactory extends EJBFactory {
    /**
     * Either callback may be null. Wherever both are set, the remote one is used for allocating
     * and releasing beans. If both are null, allocation fails with a NullPointerException.
     */
    protected ContainerCallback remoteFactory;
    protected ContainerCallback localFactory;

    public Oc4jEJBFactory(PersistenceManagerBase pm,
            EntityDescriptor descriptor, ContainerCallback remoteFactory,
            ContainerCallback localFactory) {
        super(pm, descriptor);
        setRemoteFactory(remoteFactory);
        setLocalFactory(localFactory);
    }

    /**
     * INTERNAL: Returns the context for the passed in TopLinkCmpEntity.
     * 
     * @param bean
     *            EJB of which we want the EntityContext.
     * @return Returns the context created for this bean or null if one does not
     *         exist.
     */
    protected EntityContext getContextFor(TopLinkCmpEntity bean) {
        return bean.getEntityContextTopLink();
    }

    /**
     * INTERNAL: This method creates a new instance of the EJB object and sets
     * its isOriginal boolean.
     * 
     * @return Newly created EJB.
     */
    @Override
    public TopLinkCmpEntity createBean() {
        // Beans made directly by this factory are marked as originals, unlike beans allocated for
        // a primary key.
        TopLinkCmpEntity bean = super.createBean();
        bean.setIsOriginalTopLink(true);

        return bean;
    }

    /**
     * INTERNAL: Allocates a non-tracked bean which is a fully configured bean
     * for a given PK. This bean will not be tracked and should only be used for
     * use in methods like find and refresh.
     * 
     * @param pk
     *            Primary key of which we want a newly allocated EJB.
     * @return Bean allocated, this EJB will be fully initialized and will be
     *         attached to the persistence manager.
     * 
     *  
     */
    public TopLinkCmpEntity allocateNonTrackedBean(Object pk) {
        // The bean is marked as not original and not deleted. It is bound to the persistence
        // manager and that manager's current transaction. Its cache key and PK vector are cleared,
        // so it carries no cache identity until one is assigned.
        TopLinkCmpEntity bean = null;
        if (getRemoteFactory() != null)
            bean = (TopLinkCmpEntity) getRemoteFactory().allocateBeanInstance(
                    pk);
        else
            bean = (TopLinkCmpEntity) getLocalFactory().allocateBeanInstance(
                    pk);
        // This is used to ensure the context knows which bean will be shortly
        // linked to it.
        bean.setPrimaryKeyTopLink(pk);

        bean.setIsOriginalTopLink(false);
        bean.setIsDeleted(false);
        bean.setPersistenceManagerTopLink(getPersistenceManager());
        // The persistence manager must be an Oc4jPersistenceManager for this cast to succeed.
        bean.setAssociatedTransactionTopLink(((Oc4jPersistenceManager) getPersistenceManager())
                .getTransaction());
        ((TopLinkEntity) bean)
                ._persistence_setCacheKey(null);
        ((TopLinkEntity) bean)
                ._persistence_setPKVector(null);
        return bean;
    }

    /**
     * INTERNAL:
     * 
     * Use this method to allocate beans from the pool which will only be used
     * to read data through execute query calls.
     * 
     * The bean will not have a PK.
     * 
     * The bean will be marked "originalTopLink".
     */
    public TopLinkCmpEntity allocateReadOnlyBean() {
        // The bean is allocated with a null primary key and is not bound to any transaction.
        // setPKInReadOnlyBean can give it a key once its fields are read.
        TopLinkCmpEntity bean = null;
        if (getRemoteFactory() != null)
            bean = (TopLinkCmpEntity) getRemoteFactory().allocateBeanInstance(
                    null);
        else
            bean = (TopLinkCmpEntity) getLocalFactory().allocateBeanInstance(
                    null);

        bean.setIsOriginalTopLink(true);
        bean.setPersistenceManagerTopLink(getPersistenceManager());
        bean.setIsDeleted(false);
        ((TopLinkEntity) bean)
                ._persistence_setCacheKey(null);
        ((TopLinkEntity) bean)
                ._persistence_setPKVector(null);

        return bean;
    }

    /**
     * INTERNAL:
     * 
     * Builds the PK from the bean's fields and sets it into the bean's
     * context.
     */
    public void setPKInReadOnlyBean(TopLinkCmpEntity bean) {
        // The key is derived from the bean's current field values, so call this only after they
        // are populated. The context must be an OracleEntityContext. A RemoteException is printed
        // and not rethrown.
        Object pk = createKeyUsingBean(bean);
        OracleEntityContext context = (OracleEntityContext) bean
                .getEntityContextTopLink();
        try {
            context.setPrimaryKey(pk);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * INTERNAL:
     * 
     * Use this method to get a bean that can be used for instantiating in front
     * of the cache objects. This EJB cannot be used internally but can be
     * given to clients as complete EJBs.
     * 
     * @param pk
     */
    public TopLinkCmpEntity allocateBean(Object pk) {
        // This uses the session's active unit of work. When there is none, the bean is returned
        // untracked.
        UnitOfWork uow = getPersistenceManager().getSession()
                .getActiveUnitOfWork();
        return allocateBean(pk, uow);
    }

    /**
     * INTERNAL:
     * 
     * Use this method to get a bean that can be used for instantiating in front
     * of the cache objects. This EJB cannot be used internally but can be
     * given to clients as complete EJBs.
     * 
     * @param pk
     * @param uow
     */
    public TopLinkCmpEntity allocateBean(Object pk, UnitOfWork uow) {
        // The bean is tracked only inside a unit of work, so it is registered with that unit's
        // BeanTracker.
        TopLinkCmpEntity bean = allocateNonTrackedBean(pk);

        if (uow != null) {
            // check to see if we are in a transaction, if yes add to the object
            // tracker.
            getBeanTracker(uow).trackBean(bean);
        }
        return bean;
    }

    public void releaseBean(TopLinkCmpEntity bean) {
        // Fields are cleared before the bean goes back to the container. The bean's own reuse flag
        // decides whether the container may pool it again.
        bean.clearFieldsForPoolingTopLink();

        if (getRemoteFactory() != null)
            getRemoteFactory().releaseBeanInstance((CmpEntityBean) bean, null,
                    bean.getCanBeReusedTopLink());
        else
            getLocalFactory().releaseBeanInstance((CmpEntityBean) bean, null,
                    bean.getCanBeReusedTopLink());
    }

    public EntityContext allocateContextIfRequired(TopLinkCmpEntity bean,
            EJBObject ejbObject) {
        // This always returns null, since this factory never creates a context here.
        return null;
    }

    public EntityContext allocateContextIfRequired(TopLinkCmpEntity bean,
            EJBLocalObject ejbLocalObject) {
        return null;
    }

    /**
     * The new remote wrapper for the key is given this bean as its cached bean. This returns null
     * when there is no remote callback.
     */
    public EJBObject allocateEJBObject(Object key, TopLinkCmpEntity bean) {
        if (getRemoteFactory() != null) {
            EJBObject wrapper = getRemoteFactory().allocateRemoteWrapperInstance(
                    key);
            ((WrapperObject) wrapper).setCachedBean((CmpEntityBean) bean);
            return wrapper;
        } else {
            return null;
        }
    }

    public EJBLocalObject allocateEJBLocalObject(Object key,
            TopLinkCmpEntity bean) {
        // Same as allocateEJBObject, but for the local wrapper and the local callback.
        if (getLocalFactory() != null) {
            EJBLocalObject wrapper = getLocalFactory().allocateLocalWrapperInstance(
                    key);
            ((WrapperObject) wrapper).setCachedBean((CmpEntityBean) bean);
            return wrapper;
        } else {
            return null;
        }
    }

    /**
     * INTERNAL: Returns the EJBObject associated with the passed in
     * TopLinkCmpEntity. If no EJBObject is associated this method will return
     * null.
     * 
     * @param bean
     *            EJB on which we are requesting the EJBObject.
     * @return EJBObject associated with bean
     */
    @Override
    public EJBObject getEJBObjectFor(TopLinkCmpEntity bean) {
        // This returns null when there is no remote callback or the bean has no context. A context
        // is never created here.
        if (getRemoteFactory() == null) {
            return null;
        }

        EntityContext ctx = getContextFor(bean);
        if (ctx == null) {
            // Let's not create a context this time
            return null;
        }

        EJBObject wrapper = ctx.getEJBObject();
        // The bean is cached in the wrapper only when it is bound to a transaction or the entity
        // is read-only. Otherwise the wrapper is returned without changing its cached bean.
        if (bean.getAssociatedTransactionTopLink() != null
                || getEntityDescriptor().getDescriptor().shouldBeReadOnly()) {
            // Cache the bean in the wrapper when it belongs to a transaction
            // or to a read-only entity.
            ((WrapperObject) wrapper).setCachedBean((CmpEntityBean) bean);
        }

        return wrapper;
    }

    /**
     * INTERNAL: Returns the EJBLocalObject associated with the passed in
     * TopLinkCmpEntity. If no EJBLocalObject is associated this method will
     * return null.
     * 
     * @param bean
     *            EJB on which we are requesting the EJBLocalObject.
     * @return EJBLocalObject associated with bean
     */
    @Override
    public EJBLocalObject getEJBLocalObjectFor(TopLinkCmpEntity bean) {
        // Local counterpart of getEJBObjectFor, with the same null and caching rules.
        if (getLocalFactory() == null) {
            return null;
        }

        EntityContext ctx = getContextFor(bean);
        if (ctx == null) {
            // Let's not create a context this time
            return null;
        }

        EJBLocalObject wrapper = ctx.getEJBLocalObject();
        if (bean.getAssociatedTransactionTopLink() != null
                || getEntityDescriptor().getDescriptor().shouldBeReadOnly()) {
            // Cache the bean in the wrapper when it belongs to a transaction
            // or to a read-only entity.
            ((WrapperObject) wrapper).setCachedBean((CmpEntityBean) bean);
        }

        return wrapper;
    }

    private ContainerCallback getRemoteFactory() {
        return remoteFactory;
    }

    private void setRemoteFactory(ContainerCallback newRemoteFactory) {
        remoteFactory = newRemoteFactory;
    }

    private ContainerCallback getLocalFactory() {
        return localFactory;
    }

    private void setLocalFactory(ContainerCallback newLocalFactory) {
        localFactory = newLocalFactory;
    }

    private BeanTracker getBeanTracker(UnitOfWork uow) {
        // When the unit of work has no tracker yet, a new one is built for this unit of work and
        // factory. This method does not store it on the unit of work.
        BeanTracker beanTracker = (BeanTracker) ((UnitOfWorkImpl) uow)
                .getObjectTracker();
        if (beanTracker == null) {
            beanTracker = new BeanTracker(uow, this);
        }
        return beanTracker;
    }

    public ContainerCallback getContainerCallback() {
        // Remote is preferred, matching the order used for allocation and release.
        if (remoteFactory != null)
            return remoteFactory;
        else
            return localFactory;
    }
}
