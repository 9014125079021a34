/*
 * Adapts entity life-cycle callbacks for OC4J. The load and store callbacks do nothing. After an
 * insert whose sequence value is acquired after the row is written, the generated key is read back
 * into the bean. It is then copied into the remote and local EJB wrappers linked to that bean.
 */
package oracle.toplink.internal.ejb.cmp.oc4j;

import com.evermind.server.ejb.EntityEJBObject;
import com.oracle.server.ejb.persistence.container.ContainerCallback;

import javax.ejb.EJBException;

import oracle.toplink.internal.ejb.cmp.EJBExceptionFactory;
import oracle.toplink.internal.ejb.cmp.EJBFactory;
import oracle.toplink.internal.ejb.cmp.LifeCycleManager;
import oracle.toplink.internal.ejb.cmp.PersistenceManagerBase;
import oracle.toplink.internal.ejb.cmp.TopLinkCmpEntity;
import oracle.toplink.internal.sessions.AbstractSession;
import oracle.toplink.logging.AbstractSessionLog;

/**
 * INTERNAL:
 * 
 * OC4J specific LifeCycleManager.
 *  
 */
public class Oc4jLifeCycleManager extends LifeCycleManager {
    public Oc4jLifeCycleManager(PersistenceManagerBase pm) {
        super(pm);
    }

    /**
     * Resolves the factory through the persistence manager on each call instead of keeping its own
     * reference.
     */
    protected EJBFactory getEJBFactory() {
        return getPersistenceManager().getEJBFactory();
    }

    public void invokeEJBLoad(Object object, AbstractSession session) {
        // No-op for OC4J.
    }

    public void invokeEJBStore(Object object, AbstractSession session) {
        // No-op for OC4J.
    }

    private ContainerCallback getContainerCallback() {
        return ((Oc4jEJBFactory) getPersistenceManager().getEJBFactory())
                .getContainerCallback();
    }

    /**
     * Acts only when the descriptor uses sequence numbers and the session's sequencing acquires
     * that value after the insert.
     */
    public void postInsert(Object object, AbstractSession session) {
        if (getPersistenceManager().getDescriptor().usesSequenceNumbers()) {
            if (getPersistenceManager().getSession().getSequencing()
                    .shouldAcquireValueAfterInsert(
                            getPersistenceManager().getDescriptor()
                                    .getJavaClass())) {
                try {
                    TopLinkCmpEntity bean = (TopLinkCmpEntity) object;
                    // Need to get the PK back into the bean.
                    Object primaryKey = getEJBFactory().refreshKeyUsingBean(
                            bean);
                    // We also need to update the EJB objects linked to the
                    // bean.
                    EntityEJBObject ejbObject = (EntityEJBObject) getEJBFactory()
                            .getEJBObjectFor(bean);
                    // Either wrapper lookup can return null, so each is checked before the
                    // refreshed key is set into it.
                    EntityEJBObject ejbLocalObject = (EntityEJBObject) getEJBFactory()
                            .getEJBLocalObjectFor(bean);

                    // Only worry about sticking the PK into the EJB object if
                    // the wrapper exists.
                    if (ejbObject != null) {
                        ejbObject.setPK_X(primaryKey);
                    }
                    if (ejbLocalObject != null) {
                        ejbLocalObject.setPK_X(primaryKey);
                    }
                } catch (RuntimeException ex) {
                    // Any runtime failure while reading back the key or updating the wrappers is
                    // wrapped as a sequence exception naming the bean, logged and rethrown to the
                    // caller.
                    EJBException e = EJBExceptionFactory.sequenceException(
                            getPersistenceManager().getEntityDescriptor()
                                    .getBeanName(), ex);
                    AbstractSessionLog.getLog().logThrowable(6, e);
                    throw e;
                }
            }
        }
    }
}
