// Stand-in for the persistence framework's base persistence manager: one per bean, sharing its jar's ProjectDeployment.
package oracle.toplink.internal.ejb.cmp;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.transaction.Transaction;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.internal.ejb.cmp.api.EntityDescriptor;
import oracle.toplink.internal.ejb.cmp.api.RelationshipDescriptor;
import oracle.toplink.internal.ejb.cmp.api.impl.AbstractCmpDom;
import oracle.toplink.internal.ejb.cmp.codegen.ConcreteClassGenerator;
import oracle.toplink.internal.security.PrivilegedAccessHelper;
import oracle.toplink.mappings.DatabaseMapping;
import oracle.toplink.mappings.DirectToFieldMapping;
import oracle.toplink.mappings.ForeignReferenceMapping;
import oracle.toplink.internal.sessions.AbstractSession;
import oracle.toplink.internal.sessions.DatabaseSessionImpl;
import oracle.toplink.internal.sessions.UnitOfWorkImpl;

public abstract class PersistenceManagerBase {
    protected String beanName;
    protected ProjectDeployment projectDeployment;
    protected EJBFactory ejbFactory;
    protected LifeCycleManager lifeCycleManager;
    protected CmpWrapperPolicy remoteWrapperPolicy;
    protected CmpWrapperPolicy localWrapperPolicy;
    protected FinderManager finderManager;
    protected UOWManager uowManager;

    /** Finds the jar's deployment by session name, or makes it, and registers this bean's manager. */
    public void initialize(AbstractCmpDom cmpDom, ClassLoader loader, String beanName, Map beanMap) {
        this.beanName = beanName;
        projectDeployment = ProjectDeployment.findOrCreate(cmpDom, loader, getProjectDeploymentClass(), beanMap);
        projectDeployment.addPersistenceManager(beanName, this);
    }

    public ProjectDeployment getProjectDeployment() { return projectDeployment; }
    public String getBeanName() { return beanName; }
    public EJBFactory getEJBFactory() { return ejbFactory; }
    public LifeCycleManager getLifeCycleManager() { return lifeCycleManager; }
    public FinderManager getFinderManager() { return finderManager; }
    public UOWManager getUOWManager() { return uowManager; }

    public CmpWrapperPolicy getWrapperPolicy(boolean isRemote) {
        return isRemote ? remoteWrapperPolicy : localWrapperPolicy;
    }

    public EntityDescriptor getEntityDescriptor() {
        return (EntityDescriptor)projectDeployment.getEntityDescriptors().get(beanName);
    }

    public ClassDescriptor getDescriptor() {
        return getEntityDescriptor().getDescriptor();
    }

    public boolean isEJB20() {
        return getEntityDescriptor().isEJB20();
    }

    /** The jar's session, deployed on first use. */
    public AbstractSession getSession() {
        return projectDeployment.getSession();
    }

    public void generateBeanSubclass(PrintWriter out) {
        buildConcreteClassGenerator().generate(out);
    }

    /**
     * Called once the container has loaded the generated classes: completes the entity
     * descriptor and makes the bean's factory, life cycle manager, wrapper policies and managers.
     */
    public void preDeploy(Object remoteHome, Object localHome) {
        getEntityDescriptor().buildPostCodeGen();
        ejbFactory = createEJBFactory(remoteHome, localHome);
        lifeCycleManager = createLifeCycleManager();
        remoteWrapperPolicy = createWrapperPolicy(true);
        localWrapperPolicy = createWrapperPolicy(false);
        finderManager = new FinderManager(this);
        uowManager = new UOWManager(this);
    }

    /**
     * Gives the bean the next number of its sequence; a bean whose key the database generates is
     * written now, so that it has its key.
     */
    public void assignSequenceNumbers(UnitOfWorkImpl uow, Object bean) {
        ClassDescriptor descriptor = getDescriptor();
        if (uow.getSequencing().shouldAcquireValueAfterInsert(descriptor.getJavaClass())) {
            uow.registerNewObject(bean);
            uow.writeChanges();
            return;
        }
        Object value = ((DatabaseSessionImpl)uow.getParent()).getNextSequenceNumber(descriptor);
        for (Iterator i = descriptor.getMappings().iterator(); i.hasNext();) {
            DatabaseMapping mapping = (DatabaseMapping)i.next();
            if (mapping.isDirectToFieldMapping() && ((DirectToFieldMapping)mapping).getFieldName().equals(descriptor.getSequenceNumberFieldName())) {
                mapping.setAttributeValueInObject(bean, value);
            }
        }
    }

    /** Whether a bean with the same key is new in the unit of work or has a row. */
    public boolean checkForExistence(UnitOfWorkImpl uow, Object bean) {
        Vector key = getDescriptor().getObjectBuilder().extractPrimaryKeyFromObject(bean);
        return key != null && uow.doesExist(getDescriptor(), key);
    }

    /**
     * A removed bean leaves its relationships: the targets of its references lose their
     * reference to it, and the collections that hold it lose it.
     */
    public void updateRelationshipsOnRemove(Object bean, UnitOfWorkImpl uow) {
        for (Iterator i = getDescriptor().getMappings().iterator(); i.hasNext();) {
            DatabaseMapping mapping = (DatabaseMapping)i.next();
            if (mapping.isForeignReferenceMapping()) {
                updatePartners(uow, (ForeignReferenceMapping)mapping, bean, mapping.getAttributeValueFromObject(bean), null);
            }
        }
    }

    /**
     * Keeps the other side of a bidirectional relationship in step: the working copies of the old
     * targets that are not new ones drop the bean, the new targets take it.
     */
    protected void updatePartners(UnitOfWorkImpl uow, ForeignReferenceMapping mapping, Object bean, Object oldValue, Object newValue) {
        if (mapping.getRelationshipPartnerAttributeName() == null) {
            return;
        }
        ClassDescriptor target = uow.getDescriptor(mapping.getReferenceClass());
        ForeignReferenceMapping partner = (ForeignReferenceMapping)target.getMappingForAttributeName(mapping.getRelationshipPartnerAttributeName());
        Collection oldTargets = asCollection(oldValue);
        Collection newTargets = asCollection(newValue);
        for (Iterator t = new Vector(oldTargets).iterator(); t.hasNext();) {
            Object oldTarget = t.next();
            if (!newTargets.contains(oldTarget)) {
                relink(uow, target, partner, oldTarget, getDescriptor(), bean, false);
            }
        }
        for (Iterator t = newTargets.iterator(); t.hasNext();) {
            relink(uow, target, partner, t.next(), getDescriptor(), bean, true);
        }
    }

    /**
     * In the working copy of the owner, the reference of that mapping takes or drops the member.
     * A member that a single-valued reference takes leaves the partner it held there before.
     */
    private void relink(UnitOfWorkImpl uow, ClassDescriptor ownerDescriptor, ForeignReferenceMapping mapping, Object owner,
                        ClassDescriptor memberDescriptor, Object member, boolean link) {
        Object clone = uow.readObject(ownerDescriptor, ownerDescriptor.getObjectBuilder().extractPrimaryKeyFromObject(owner));
        Object value = mapping.getAttributeValueFromObject(clone);
        Vector key = memberDescriptor.getObjectBuilder().extractPrimaryKeyFromObject(member);
        if (!mapping.isCollectionMapping()) {
            if (link && value != null && !memberDescriptor.getObjectBuilder().extractPrimaryKeyFromObject(value).equals(key)) {
                relink(uow, memberDescriptor, (ForeignReferenceMapping)memberDescriptor.getMappingForAttributeName(mapping.getRelationshipPartnerAttributeName()),
                    value, ownerDescriptor, owner, false);
            }
            mapping.setAttributeValueInObject(clone, link ? member : null);
            return;
        }
        Collection others = new Vector();
        for (Iterator i = asCollection(value).iterator(); i.hasNext();) {
            Object other = i.next();
            if (!memberDescriptor.getObjectBuilder().extractPrimaryKeyFromObject(other).equals(key)) {
                others.add(other);
            }
        }
        if (link) {
            others.add(member);
        }
        mapping.setAttributeValueInObject(clone, others);
    }

    private static Collection asCollection(Object value) {
        return value instanceof Collection ? (Collection)value : value == null ? new Vector() : Collections.singleton(value);
    }

    /**
     * Runs the query of an ejbSelect method in the session of the call; the beans it finds come
     * back as local client views, in a collection (a set for a Set) or, for one bean, as its view.
     */
    public Object executeSelect(String name, Class returnType, Object[] args) throws FinderException {
        Vector arguments = new Vector(Arrays.asList(args));
        if (!Collection.class.isAssignableFrom(returnType)) {
            return getFinderManager().findOne(true, name, null, arguments, !isInTransaction());
        }
        Collection views = getFinderManager().findCollection(true, name, null, arguments, !isInTransaction());
        return Set.class.isAssignableFrom(returnType) ? new HashSet(views) : views;
    }

    /** The related beans of a cmr field, as client views of the target bean; a collection stays live in its transaction. */
    public Object getRelationship(Object bean, String cmrField) {
        RelationshipDescriptor relationship = (RelationshipDescriptor)getEntityDescriptor().getCmrFields().get(cmrField);
        CmpWrapperPolicy policy = getTargetWrapperPolicy(relationship);
        Object value = getField(bean, cmrField, null, false);
        if (!relationship.isSourceMany()) {
            return policy.wrapObject(value);
        }
        // Outside a transaction the bean goes back to the pool when the call ends, so its views are copied.
        Collection views = new RelationshipCollection(bean, relationship);
        return isInTransaction() ? views : new ArrayList(views);
    }

    /**
     * The client views of a bean's cmr collection, read from its field at each use; add and
     * remove change the relationship as its setter does, with the setter's checks.
     */
    protected class RelationshipCollection extends AbstractCollection {
        protected Object bean;
        protected RelationshipDescriptor relationship;

        protected RelationshipCollection(Object bean, RelationshipDescriptor relationship) {
            this.bean = bean;
            this.relationship = relationship;
        }

        protected Collection views() {
            Collection views = new ArrayList();
            CmpWrapperPolicy policy = getTargetWrapperPolicy(relationship);
            for (Iterator i = asCollection(getField(bean, relationship.getSourceCmrFieldName(), null, false)).iterator(); i.hasNext();) {
                views.add(policy.wrapObject(i.next()));
            }
            return views;
        }

        public int size() {
            return views().size();
        }

        public Iterator iterator() {
            final Iterator views = views().iterator();
            return new Iterator() {
                Object last;
                public boolean hasNext() { return views.hasNext(); }
                public Object next() { return last = views.next(); }
                public void remove() { change(last, false); }
            };
        }

        public boolean add(Object view) {
            return change(view, true);
        }

        public boolean remove(Object view) {
            return change(view, false);
        }

        /** The views with or without the given one, by key; false when that changes nothing. */
        protected boolean change(Object view, boolean add) {
            String field = relationship.getSourceCmrFieldName();
            String method = "set" + CmpHelper.capitalize(field);
            CmpWrapperPolicy policy = getTargetWrapperPolicy(relationship);
            try {
                Object key = policy.getPrimaryKey(view);
                Collection views = new ArrayList();
                boolean found = false;
                for (Iterator i = views().iterator(); i.hasNext();) {
                    Object other = i.next();
                    if (policy.getPrimaryKey(other).equals(key)) {
                        found = true;
                    } else {
                        views.add(other);
                    }
                }
                if (found == add) {
                    return false;
                }
                if (add) {
                    views.add(view);
                }
                checkReadOnly(method, field);
                checkTargetReadOnly(method, field, relationship.getTargetBeanName());
                setRelationship(bean, field, views);
                return true;
            } catch (RemoteException exception) {
                throw new EJBException(exception);
            }
        }
    }

    /** Keeps the beans behind the given client views in the cmr field. */
    public void setRelationship(Object bean, String cmrField, Object value) {
        RelationshipDescriptor relationship = (RelationshipDescriptor)getEntityDescriptor().getCmrFields().get(cmrField);
        CmpWrapperPolicy policy = getTargetWrapperPolicy(relationship);
        AbstractSession session = isInTransaction() ? (AbstractSession)getUOWManager().getOrCreateActiveUnitOfWork() : getSession();
        try {
            Object oldValue = getField(bean, cmrField, null, false);
            Vector beans = new Vector();
            for (Iterator i = asCollection(value).iterator(); i.hasNext();) {
                Object view = i.next();
                checkIfParameterRemoved(view, "set" + CmpHelper.capitalize(cmrField));
                beans.add(policy.unwrapObject(view, session));
            }
            Object newValue = relationship.isSourceMany() ? beans : beans.isEmpty() ? null : beans.firstElement();
            getField(bean, cmrField, newValue, true);
            if (session instanceof UnitOfWorkImpl && getDescriptor().getMappingForAttributeName(cmrField) != null) {
                updatePartners((UnitOfWorkImpl)session, (ForeignReferenceMapping)getDescriptor().getMappingForAttributeName(cmrField), bean, oldValue, newValue);
            }
        } catch (RemoteException exception) {
            throw new EJBException(exception);
        }
    }

    private CmpWrapperPolicy getTargetWrapperPolicy(RelationshipDescriptor relationship) {
        PersistenceManagerBase target = projectDeployment.getPersistenceManager(relationship.getTargetBeanName());
        return target.getWrapperPolicy(projectDeployment.getCmpDom().shouldUseRemoteRelationships());
    }

    private static Object getField(Object bean, String name, Object value, boolean isSet) {
        try {
            Field field = PrivilegedAccessHelper.getField(bean.getClass(), name, true);
            if (isSet) {
                field.set(bean, value);
            }
            return field.get(bean);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public abstract void checkIfParameterRemoved(Object wrapper, String methodPortion);

    public abstract void checkReadOnly(String methodPortion);

    public abstract void checkReadOnly(String methodPortion, String attributeName);

    public abstract void checkTargetReadOnly(String methodPortion, String attributeName, String targetBeanName);

    public abstract void checkTargetReadOnly(String methodPortion, String targetBeanName);

    protected abstract ConcreteClassGenerator buildConcreteClassGenerator();

    protected abstract EJBFactory createEJBFactory(Object remoteHome, Object localHome);

    protected abstract LifeCycleManager createLifeCycleManager();

    protected abstract CmpWrapperPolicy createWrapperPolicy(boolean remote);

    protected abstract Class getProjectDeploymentClass();

    protected abstract Transaction getTransaction();

    protected abstract boolean isInTransaction();

    protected abstract boolean isBeanValid(TopLinkCmpEntity bean, Object pk);

    public abstract Object getReadOnlyClone(Object bean, AbstractSession session);
}
