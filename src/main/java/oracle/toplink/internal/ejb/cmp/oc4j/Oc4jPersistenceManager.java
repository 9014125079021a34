/*
 * Connects the container's entity-bean callbacks to a unit-of-work persistence layer for
 * container-managed entity beans. The deployment hooks (preInit, getPMDescriptorContents,
 * generateBeanSubclass, postInit) build one shared project deployment on first use. Each
 * invocation then runs startCall, then a create, find or remove method, then endCall. startCall
 * chooses the bean for the call: a fresh working copy, a cached or looked-up bean, a temporary
 * copy or a read-only clone. It stores that bean on the invocation context. Outside a container
 * transaction, create and remove run in a non-synchronized unit of work kept in the context
 * properties, and endCall commits or releases it.
 */
package oracle.toplink.internal.ejb.cmp.oc4j;

import com.oracle.server.ejb.persistence.container.ContainerCallback;
import com.oracle.server.ejb.persistence.container.InvocationContext;
import com.oracle.server.ejb.persistence.container.WrapperObject;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;
import com.oracle.server.ejb.persistence.pm.CmpEntityBean;
import com.oracle.server.ejb.persistence.pm.PersistenceManager;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.exceptions.TopLinkException;
import oracle.toplink.internal.descriptors.ObjectBuilder;
import oracle.toplink.internal.descriptors.TopLinkEntity;
import oracle.toplink.internal.ejb.cmp.CmpEnvironment;
import oracle.toplink.internal.ejb.cmp.CmpWrapperPolicy;
import oracle.toplink.internal.ejb.cmp.EJBExceptionFactory;
import oracle.toplink.internal.ejb.cmp.EJBFactory;
import oracle.toplink.internal.ejb.cmp.LifeCycleManager;
import oracle.toplink.internal.ejb.cmp.PersistenceManagerBase;
import oracle.toplink.internal.ejb.cmp.ProjectDeployment;
import oracle.toplink.internal.ejb.cmp.TopLinkCmpEntity;
import oracle.toplink.internal.ejb.cmp.codegen.ConcreteClassGenerator;
import oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping.DefaultMappingGenerator;
import oracle.toplink.internal.localization.TraceLocalization;
import oracle.toplink.internal.sessions.AbstractSession;
import oracle.toplink.internal.sessions.UnitOfWorkImpl;
import oracle.toplink.logging.AbstractSessionLog;
import oracle.toplink.sessions.Project;

public class Oc4jPersistenceManager extends PersistenceManagerBase
    implements PersistenceManager
{

    /**
     * Key for the local unit of work in the invocation context properties.
     */
    private static final String NON_SYNCHRONIZED_UOW = "uow";

    /**
     * Session property holding read-only clones.
     */
    protected static final String READ_ONLY_CLONES = "READ_ONLY_CLONES";

    public Oc4jPersistenceManager()
    {
    }

    /**
     * Default environment setup runs on every call, but base initialization runs only while no
     * project deployment exists. Later calls from preInit or getPMDescriptorContents therefore
     * reuse the first deployment.
     */
    private void initialize(EntityDescriptor desc)
    {
        Oc4jCmpEnvironment.initializeDefault();
        if(getProjectDeployment() == null)
            super.initialize(new Oc4jCmpDom(desc), desc.getDeploymentClassLoader(), desc.getBeanName(), desc.getEntityDescriptors());
    }

    /**
     * When the CMP DOM names a project class, this only reports that class to out. Otherwise it
     * builds a project from default mappings, writes its XML descriptor to out, turns on automatic
     * table creation and installs the built project on the deployment.
     */
    public void getPMDescriptorContents(EntityDescriptor desc, PrintWriter out)
    {
        initialize(desc);
        AbstractSessionLog.getLog().finest("PM_DescriptorContents");
        ProjectDeployment deployment = getProjectDeployment();
        String projectClassName = deployment.getCmpDom().getProjectClass();
        if(projectClassName != null)
        {
            Object args[] = {projectClassName};
            out.println(TraceLocalization.buildMessage("project_class_used", args));
        } else
        {
            DefaultMappingGenerator dmGen = new DefaultMappingGenerator(desc, (Oc4jCmpDom)deployment.getCmpDom());
            Project tlProject = dmGen.buildProjectInstance();
            dmGen.writeXMLDescriptor(out);
            ((Oc4jCmpDom)deployment.getCmpDom()).setIsAutoCreateTables(true);
            deployment.setProject(tlProject);
        }
    }

    public void preInit(EntityDescriptor desc)
    {
        initialize(desc);
    }

    /**
     * The descriptor argument is unused; this relies on initialize having already set up the
     * deployment, and records that code generation ran.
     */
    public void generateBeanSubclass(EntityDescriptor desc, PrintWriter out)
    {
        super.generateBeanSubclass(out);
        ((Oc4jProjectDeployment)getProjectDeployment()).setIsCodeGenCalled(true);
    }

    protected ConcreteClassGenerator buildConcreteClassGenerator()
    {
        return new ConcreteClassGenerator(new Oc4jCodeGenPlatform(getProjectDeployment(), getEntityDescriptor()), new Oc4jCodeGenerator());
    }

    /**
     * The entity descriptor itself is passed as the factory for each home interface it names, and
     * null is passed for an interface it lacks. createEJBFactory later casts these objects to
     * ContainerCallback.
     */
    public void postInit(EntityDescriptor desc)
    {
        Object remoteFactory = null;
        if(desc.getHomeName() != null)
            remoteFactory = desc;
        Object localFactory = null;
        if(desc.getLocalHomeName() != null)
            localFactory = desc;
        super.preDeploy(remoteFactory, localFactory);
    }

    /**
     * Ignores its argument and does nothing when no deployment was ever built, so shutdown can
     * call it with null.
     */
    public void undeploy(EntityDescriptor desc)
    {
        ProjectDeployment deployment = getProjectDeployment();
        if(deployment != null)
            deployment.undeploy();
    }

    /**
     * Works on the bean that startCall stored for a create call, in the transaction's unit of work
     * or the context's local one. Errors are logged and rethrown unchanged, while runtime
     * exceptions are wrapped in an EJBException.
     */
    public void createBean(InvocationContext cxt)
        throws CreateException
    {
        try
        {
            UnitOfWorkImpl uow = (UnitOfWorkImpl)acquireSessionForTransaction(cxt, true);
            TopLinkCmpEntity bean = (TopLinkCmpEntity)cxt.getBean();
            // A sequenced bean gets its key values assigned here. A non-sequenced bean must not
            // already exist, or a duplicate-key exception is thrown before anything is registered.
            if(getDescriptor().usesSequenceNumbers())
            {
                assignSequenceNumbers(uow, bean);
            } else
            {
                if(checkForExistence(uow, bean))
                    throw EJBExceptionFactory.duplicateKeyException(getBeanName());
            }
            // The key is built from the bean's fields after sequencing, so generated values are
            // part of it. A null key stops creation before the bean is registered as new.
            Object pk = getEJBFactory().createKeyUsingBean(bean);
            if(pk == null)
                throw EJBExceptionFactory.createWithNullPK(getBeanName());
            cxt.setPrimaryKey(pk);
            uow.registerNewObject(bean);
            bean.setIsWorkingCopyCloneTopLink(true);
            getUOWManager().markObjectForUpdateIfRequired(bean, uow);
            // With a non-deferred create time of 1, changes are written right away. Call depth and
            // update marking are then applied again to the same unit of work.
            if(getDescriptor().getCMPPolicy().getNonDeferredCreateTime() == 1)
            {
                getUOWManager().writeChangesIfRequired(uow);
                getUOWManager().incrementCallDepthIfRequired(uow);
                getUOWManager().markObjectForUpdateIfRequired(bean, uow);
            }
            AbstractSessionLog.getLog().log(1, "createEJB_return", pk);
        }
        catch(Error er)
        {
            AbstractSessionLog.getLog().warning("error_in_create");
            AbstractSessionLog.getLog().logThrowable(6, er);
            throw er;
        }
        catch(RuntimeException ex)
        {
            EJBException e = EJBExceptionFactory.createException(getBeanName(), ex);
            AbstractSessionLog.getLog().logThrowable(6, e);
            throw e;
        }
    }

    /**
     * findByPrimaryKey uses the first argument directly as the key; every other finder name goes
     * to the generic single-result lookup with the arguments copied into a Vector.
     */
    public Object findSingleValuedBean(InvocationContext cxt, Method finder, List args)
        throws FinderException
    {
        String finderName = finder.getName();
        if(finderName.equals("findByPrimaryKey"))
            return getFinderManager().findByPrimaryKey(cxt.isLocal(), args.get(0), isNewOrNullTransaction(cxt));
        else
            return getFinderManager().findOne(cxt.isLocal(), finderName, finder, new Vector(args), isNewOrNullTransaction(cxt));
    }

    public Collection findMultiValuedBean(InvocationContext cxt, Method finder, List args)
        throws FinderException
    {
        return getFinderManager().findCollection(cxt.isLocal(), finder.getName(), finder, new Vector(args), isNewOrNullTransaction(cxt));
    }

    public Enumeration findEnumeration(InvocationContext cxt, Method finder, List args)
        throws FinderException
    {
        return getFinderManager().findEnumeration(finder.getName(), finder, new Vector(args), isNewOrNullTransaction(cxt));
    }

    /**
     * Type 1 selects create, 2 business, 3 home and 4 remove handling; endCall uses the same
     * codes. Any other type leaves bean null, and null is stored on the context.
     */
    public void startCall(int type, InvocationContext cxt)
        throws NoSuchObjectException
    {
        TopLinkCmpEntity bean = null;
        switch(type)
        {
        case 1:
            bean = startCreateCall(cxt);
            break;

        case 2:
            bean = startBusinessCall(cxt);
            break;

        case 3:
            bean = startHomeCall(cxt);
            break;

        case 4:
            bean = startRemoveCall(cxt);
            break;
        }
        cxt.setBean(bean);
        // The chosen bean is cached on the wrapper only when it is tied to a transaction, which
        // lets isBeanValid accept it on a later call in that transaction.
        if(cxt.getWrapperObject() != null && bean.getAssociatedTransactionTopLink() != null)
            cxt.getWrapperObject().setCachedBean((CmpEntityBean)bean);
    }

    /**
     * Read-only beans are rejected before any session is acquired. The allocated bean stays on the
     * context, where createBean and endCreateCall pick it up.
     */
    private TopLinkCmpEntity startCreateCall(InvocationContext cxt)
    {
        if(getDescriptor().shouldBeReadOnly())
            throw EJBExceptionFactory.cannotCreateReadOnly(getBeanName());
        try
        {
            UnitOfWorkImpl uow = (UnitOfWorkImpl)acquireSessionForTransaction(cxt, true);
            getUOWManager().incrementCallDepthIfRequired(uow);
            TopLinkCmpEntity bean = ((Oc4jEJBFactory)getEJBFactory()).allocateBean(null, uow);
            bean.setIsWorkingCopyCloneTopLink(true);
            bean.initFieldsForCreateTopLink();
            return bean;
        }
        catch(Error er)
        {
            AbstractSessionLog.getLog().warning("error_in_create");
            AbstractSessionLog.getLog().throwing(er);
            throw er;
        }
        catch(RuntimeException ex)
        {
            EJBException e = EJBExceptionFactory.createException(getBeanName(), ex);
            AbstractSessionLog.getLog().throwing(e);
            throw e;
        }
    }

    /**
     * Home methods get a bean with no session. endHomeCall does nothing, and endCall releases
     * home-call beans even inside a transaction.
     */
    private TopLinkCmpEntity startHomeCall(InvocationContext cxt)
    {
        try
        {
            return ((Oc4jEJBFactory)getEJBFactory()).allocateNonTrackedBean(null);
        }
        catch(Error er)
        {
            AbstractSessionLog.getLog().warning("error_executing_ejbHome");
            AbstractSessionLog.getLog().logThrowable(6, er);
            throw er;
        }
        catch(RuntimeException ex)
        {
            EJBException e = EJBExceptionFactory.errorExecutingEjbHome(null, ex);
            AbstractSessionLog.getLog().logThrowable(6, e);
            throw e;
        }
    }

    /**
     * A cached wrapper bean is reused when isBeanValid accepts it; otherwise one of three paths
     * supplies the bean. Read-only beans come from the per-session clone cache. Outside a
     * transaction, the bean is looked up, copied and loaded into a temporary clone, so the method
     * works on a copy. Inside a transaction, the unit-of-work copy is looked up and marked for
     * update.
     */
    private TopLinkCmpEntity startBusinessCall(InvocationContext context)
        throws NoSuchObjectException
    {
        Object pk = context.getPrimaryKey();
        try
        {
            TopLinkCmpEntity bean = (TopLinkCmpEntity)context.getWrapperObject().getCachedBean();
            if(!isBeanValid(bean, pk))
            {
                // Passing false means that without a transaction this returns the base session and
                // no local unit of work is started.
                AbstractSession session = acquireSessionForTransaction(context, false);
                if(getDescriptor().shouldBeReadOnly())
                    bean = (TopLinkCmpEntity)getOrCreateReadOnlyClone(pk, session, context.isLocal());
                else
                if(!isInTransaction())
                {
                    bean = getFinderManager().lookupBeanForInvocation(context.isLocal(), pk, session);
                    bean = (TopLinkCmpEntity)createTempClone(bean, session);
                    getDescriptor().getCMPPolicy().invokeEJBLoad(bean, session);
                } else
                {
                    getUOWManager().incrementCallDepthIfRequired((UnitOfWorkImpl)session);
                    bean = getFinderManager().lookupBeanForInvocation(context.isLocal(), pk, session);
                    getUOWManager().markObjectForUpdateIfRequired(bean, (UnitOfWorkImpl)session);
                }
            } else
            if(getUOWManager().hasNonDeferredClasses() && !getDescriptor().shouldBeReadOnly())
            {
                UnitOfWorkImpl uow = (UnitOfWorkImpl)acquireSessionForTransaction(context, false);
                getUOWManager().incrementCallDepthIfRequired(uow);
                getUOWManager().markObjectForUpdateIfRequired(bean, uow);
            }
            return bean;
        }
        catch(Error er)
        {
            AbstractSessionLog.getLog().log(6, "an_error_occured_preparing_bean", pk);
            AbstractSessionLog.getLog().logThrowable(6, er);
            throw er;
        }
        catch(NoSuchObjectLocalException e)
        {
            throw e;
        }
        catch(RuntimeException ex)
        {
            EJBException e = EJBExceptionFactory.internalErrorPrepareForBeanInvocation(ex, getBeanName(), pk);
            AbstractSessionLog.getLog().logThrowable(6, e);
            throw e;
        }
    }

    /**
     * Read-only beans and null keys are rejected first. Unlike business calls, a local unit of
     * work is allowed here, and endRemoveCall commits or releases it.
     */
    private TopLinkCmpEntity startRemoveCall(InvocationContext cxt)
        throws NoSuchObjectException
    {
        Object primaryKey = cxt.getPrimaryKey();
        AbstractSessionLog.getLog().log(1, "removeEJB_call", primaryKey);
        if(getDescriptor().shouldBeReadOnly())
            throw EJBExceptionFactory.cannotRemoveReadOnly(getBeanName());
        if(primaryKey == null)
            throw EJBExceptionFactory.removeWithNullPK(getBeanName());
        try
        {
            TopLinkCmpEntity bean = (TopLinkCmpEntity)cxt.getWrapperObject().getCachedBean();
            // An invalid cached bean is dropped, for example one tied to another transaction, so
            // the bean is looked up again in this call's unit of work.
            if(!isBeanValid(bean, primaryKey))
                bean = null;
            UnitOfWorkImpl uow = (UnitOfWorkImpl)acquireSessionForTransaction(cxt, true);
            getUOWManager().incrementCallDepthIfRequired(uow);
            if(bean == null)
                bean = getFinderManager().lookupBeanForInvocation(cxt.isLocal(), cxt.getPrimaryKey(), uow);
            getUOWManager().markObjectForUpdateIfRequired(bean, uow);
            return bean;
        }
        catch(Error er)
        {
            AbstractSessionLog.getLog().warning("error_in_remove");
            AbstractSessionLog.getLog().logThrowable(6, er);
            throw er;
        }
        catch(NoSuchObjectLocalException e)
        {
            throw e;
        }
        catch(RuntimeException ex)
        {
            EJBException e = EJBExceptionFactory.cannotRemovePK(primaryKey, getBeanName(), ex);
            AbstractSessionLog.getLog().logThrowable(6, e);
            throw e;
        }
    }

    /**
     * Builds a new working-copy instance through the object builder and copies the bean's
     * attributes into it. Changes made to the returned clone are made on that clone, not on the
     * passed bean.
     */
    private Object createTempClone(Object bean, AbstractSession session)
    {
        ObjectBuilder builder = getDescriptor().getObjectBuilder();
        Object clone = builder.instantiateWorkingCopyClone(bean, session);
        builder.copyInto(bean, clone);
        return clone;
    }

    private Object getOrCreateReadOnlyClone(Object pk, AbstractSession session, boolean local)
        throws NoSuchObjectException
    {
        return getOrCreateReadOnlyClone(null, pk, session, local);
    }

    /**
     * Clones are kept in a session property as a two-level map: bean name, then primary key, then
     * clone. Example: two business calls on key 7 of the same bean in one session get the same
     * clone; another bean name gets its own inner map. A lookup happens only when the key is
     * absent and no original was passed.
     */
    private Object getOrCreateReadOnlyClone(Object original, Object pk, AbstractSession session, boolean local)
        throws NoSuchObjectException
    {
        Map readOnlyClonesMaps = (Map)session.getProperty(READ_ONLY_CLONES);
        if(readOnlyClonesMaps == null)
        {
            readOnlyClonesMaps = new HashMap(10);
            session.setProperty(READ_ONLY_CLONES, readOnlyClonesMaps);
        }
        Object clone = null;
        Map readOnlyClones = (Map)readOnlyClonesMaps.get(getBeanName());
        if(readOnlyClones == null)
        {
            readOnlyClones = new HashMap(10);
            readOnlyClonesMaps.put(getBeanName(), readOnlyClones);
        } else
        {
            clone = readOnlyClones.get(pk);
        }
        if(clone == null)
        {
            if(original == null)
                original = getFinderManager().lookupBeanForInvocation(local, pk, session);
            clone = createTempClone(original, session);
            readOnlyClones.put(pk, clone);
        }
        return clone;
    }

    /**
     * The key comes from the bean itself, and the bean is passed as the original, so no lookup is
     * needed on a cache miss. If a NoSuchObjectException occurs, it is logged and the passed bean
     * is returned.
     */
    public Object getReadOnlyClone(Object bean, AbstractSession session)
    {
        try
        {
            Object pk = getEJBFactory().createKeyUsingBean((TopLinkCmpEntity)bean);
            bean = getOrCreateReadOnlyClone(bean, pk, session, false);
        }
        catch(NoSuchObjectException e)
        {
            AbstractSessionLog.getLog().logThrowable(6, e);
        }
        return bean;
    }

    /**
     * For read-only beans the key is ignored: the bean is valid when it has a cache key that the
     * invalidation policy has not invalidated, and any TopLinkException counts as invalid. For
     * other beans, the bean must be tied to the current transaction (by identity), have an equal
     * key and not be deleted. Example: a bean cached in transaction A fails this check in
     * transaction B.
     */
    protected boolean isBeanValid(TopLinkCmpEntity bean, Object pk)
    {
        if(getDescriptor().shouldBeReadOnly())
            try
            {
                return bean != null && ((TopLinkEntity)bean)._persistence_getCacheKey() != null && !getDescriptor().getCacheInvalidationPolicy().isInvalidated(((TopLinkEntity)bean)._persistence_getCacheKey());
            }
            catch(TopLinkException ex)
            {
                return false;
            }
        else
            return bean != null && bean.getAssociatedTransactionTopLink() != null && bean.getAssociatedTransactionTopLink() == getTransaction() && pk != null && pk.equals(bean.getPrimaryKeyTopLink()) && !bean.isDeleted();
    }

    /**
     * The checked SystemException is wrapped in an unchecked EJBException, so callers need no
     * throws clause.
     */
    protected Transaction getTransaction()
    {
        try
        {
            return CmpEnvironment.getEnv().getTransactionManager().getTransaction();
        }
        catch(SystemException se)
        {
            throw new EJBException(se);
        }
    }

    /**
     * Any non-null transaction counts, whatever its status. A failure is logged and then rethrown
     * unchanged.
     */
    protected boolean isInTransaction()
    {
        try
        {
            return getTransaction() != null;
        }
        catch(RuntimeException e)
        {
            AbstractSessionLog.getLog().log(6, "error_getting_transaction_status", e);
            AbstractSessionLog.getLog().logThrowable(6, e);
            throw e;
        }
    }

    /**
     * True when the container started a new transaction for this call or no transaction is active;
     * this flag is passed to every finder call.
     */
    protected boolean isNewOrNullTransaction(InvocationContext cxt)
    {
        return cxt.isNewContainerTransaction() || !isInTransaction();
    }

    /**
     * Inside a transaction, every call shares the active unit of work. Outside one, callers that
     * allow it get the context's local unit of work, and all others get the base session.
     */
    private AbstractSession acquireSessionForTransaction(InvocationContext cxt, boolean localTxAllowed)
    {
        if(isInTransaction())
            return (UnitOfWorkImpl)getUOWManager().getOrCreateActiveUnitOfWork();
        if(localTxAllowed)
            return startLocalTransaction(cxt);
        else
            return getSession();
    }

    /**
     * At most one non-synchronized unit of work per invocation context, stored under
     * NON_SYNCHRONIZED_UOW so endLocalTransaction can find and finish it. New objects registered in
     * it are cached when it commits.
     */
    private UnitOfWorkImpl startLocalTransaction(InvocationContext cxt)
    {
        UnitOfWorkImpl uow = (UnitOfWorkImpl)cxt.getProperties().get(NON_SYNCHRONIZED_UOW);
        // startCreateCall and createBean both call this during one create invocation, and the
        // second call gets the unit of work stored by the first.
        if(uow == null)
        {
            uow = (UnitOfWorkImpl)getUOWManager().acquireNonSynchronizedUnitOfWork();
            uow.setShouldNewObjectsBeCached(true);
            cxt.getProperties().put(NON_SYNCHRONIZED_UOW, uow);
        }
        return uow;
    }

    /**
     * Only a RuntimeException or an Error makes the bean non-reusable; a checked exception leaves
     * it reusable.
     */
    public void endCall(int type, InvocationContext cxt, Throwable t)
    {
        TopLinkCmpEntity bean = (TopLinkCmpEntity)cxt.getBean();
        try
        {
            if(bean != null && t != null && ((t instanceof RuntimeException) || (t instanceof Error)))
                bean.setCanBeReusedTopLink(false);
            switch(type)
            {
            case 1:
                endCreateCall(cxt, t);
                break;

            case 2:
                endBusinessCall(cxt, t);
                break;

            case 3:
                endHomeCall(cxt, t);
                break;

            case 4:
                endRemoveCall(cxt, t);
                break;
            }
        }
        finally
        {
            boolean isEntity = getDescriptor() != null;
            if(isEntity && !getDescriptor().shouldBeReadOnly() && (!isInTransaction() || type == 3) && bean != null)
                bean.releaseTopLink();
        }
    }

    private void endHomeCall(InvocationContext cxt, Throwable t)
    {
    }

    /**
     * When a local unit of work was finished, nothing more is written. Otherwise pending changes
     * of the transaction's unit of work are written if required.
     */
    private void endCreateCall(InvocationContext cxt, Throwable t)
    {
        if(!endLocalTransaction(cxt, t) && !getDescriptor().shouldBeReadOnly())
            getUOWManager().writeChangesIfRequired();
    }

    /**
     * Business calls never start a local unit of work, so only the write step applies.
     */
    private void endBusinessCall(InvocationContext cxt, Throwable t)
    {
        if(!getDescriptor().shouldBeReadOnly())
            getUOWManager().writeChangesIfRequired();
    }

    /**
     * Besides finishing the unit of work, the wrapper's cached bean is cleared so no later call
     * reuses the removed instance. The log entry holds the throwable on failure and the key on
     * success.
     */
    private void endRemoveCall(InvocationContext cxt, Throwable t)
    {
        if(!endLocalTransaction(cxt, t) && !getDescriptor().shouldBeReadOnly())
            getUOWManager().writeChangesIfRequired();
        cxt.getWrapperObject().setCachedBean(null);
        if(t != null)
            AbstractSessionLog.getLog().log(1, "removeEJB_return", t);
        else
            AbstractSessionLog.getLog().log(1, "removeEJB_return", cxt.getPrimaryKey());
    }

    /**
     * Returns false when the context has no local unit of work, so the caller writes through the
     * transaction instead. On failure the unit of work is released and its changes are discarded;
     * on success it is committed. Its parent is released in both cases. A commit failure is
     * wrapped in an EJBException.
     */
    private boolean endLocalTransaction(InvocationContext cxt, Throwable t)
    {
        UnitOfWorkImpl uow = (UnitOfWorkImpl)cxt.getProperties().get(NON_SYNCHRONIZED_UOW);
        if(uow == null)
            return false;
        try
        {
            if(t != null)
                uow.release();
            else
                uow.commit();
            uow.getParent().release();
            return true;
        }
        catch(RuntimeException ex)
        {
            EJBException e = EJBExceptionFactory.errorInNonTransactionalCommit(getBeanName(), ex);
            AbstractSessionLog.getLog().logThrowable(6, e);
            throw e;
        }
    }

    /**
     * Deletes the bean in the current or local unit of work and updates relationships when the
     * bean uses EJB 2.0. The wrapper is then marked deleted, so checkIfParameterRemoved rejects it
     * as an argument, and the bean is flagged deleted, so isBeanValid no longer accepts it.
     */
    public void removeBean(InvocationContext cxt)
        throws RemoveException
    {
        try
        {
            CmpEntityBean bean = (CmpEntityBean)cxt.getBean();
            UnitOfWorkImpl uow = (UnitOfWorkImpl)acquireSessionForTransaction(cxt, true);
            uow.deleteObject(bean);
            if(isEJB20())
                updateRelationshipsOnRemove(bean, uow);
            cxt.getWrapperObject().markDeleted();
            ((TopLinkCmpEntity)bean).setIsDeleted(true);
        }
        catch(Error er)
        {
            AbstractSessionLog.getLog().warning("error_in_remove");
            AbstractSessionLog.getLog().logThrowable(6, er);
            throw er;
        }
        catch(RuntimeException ex)
        {
            EJBException e = EJBExceptionFactory.cannotRemovePK(cxt.getPrimaryKey(), getBeanName(), ex);
            AbstractSessionLog.getLog().logThrowable(6, e);
            throw e;
        }
    }

    protected CmpWrapperPolicy createWrapperPolicy(boolean remote)
    {
        return new Oc4jWrapperPolicy(getEntityDescriptor(), getEJBFactory(), remote);
    }

    /**
     * A null wrapper passes; only a wrapper already marked deleted by removeBean raises the
     * exception.
     */
    public void checkIfParameterRemoved(Object wrapper, String methodPortion)
    {
        if(wrapper != null && ((WrapperObject)wrapper).isMarkDeleted())
            throw EJBExceptionFactory.parameterDeleted(methodPortion);
    }

    /**
     * Throws when this manager's own bean is read-only; the overload below reports a
     * collection-relationship change instead of a plain update.
     */
    public void checkReadOnly(String methodPortion)
    {
        if(getDescriptor().shouldBeReadOnly())
            throw EJBExceptionFactory.cannotUpdateReadOnly(methodPortion, getBeanName());
    }

    public void checkReadOnly(String methodPortion, String attributeName)
    {
        if(getDescriptor().shouldBeReadOnly())
            throw EJBExceptionFactory.cannotModifyRelationshipForCollectionSource(methodPortion, attributeName, getBeanName());
    }

    /**
     * The target's descriptor is found through the target bean's persistence manager in the shared
     * deployment, so the target bean's name must be deployed.
     */
    public void checkTargetReadOnly(String methodPortion, String attributeName, String targetBeanName)
    {
        ClassDescriptor descrip = getProjectDeployment().getPersistenceManager(targetBeanName).getDescriptor();
        if(descrip.shouldBeReadOnly())
            throw EJBExceptionFactory.cannotModifyRelationshipForCollectionTarget(methodPortion, attributeName, getBeanName(), targetBeanName);
    }

    public void checkTargetReadOnly(String methodPortion, String targetBeanName)
    {
        ClassDescriptor descrip = getProjectDeployment().getPersistenceManager(targetBeanName).getDescriptor();
        if(descrip.shouldBeReadOnly())
            throw EJBExceptionFactory.cannotModifyRelationshipForOneToOneOrCollectionSetter(methodPortion, getBeanName(), targetBeanName);
    }

    /**
     * The shutdown reason is ignored; shutdown always undeploys.
     */
    public void shutdown(int reason)
    {
        undeploy(null);
    }

    /**
     * The home objects passed from postInit are cast to ContainerCallback, so each non-null one
     * must implement it.
     */
    protected EJBFactory createEJBFactory(Object remoteHome, Object localHome)
    {
        return new Oc4jEJBFactory(this, getEntityDescriptor(), (ContainerCallback)remoteHome, (ContainerCallback)localHome);
    }

    protected LifeCycleManager createLifeCycleManager()
    {
        return new Oc4jLifeCycleManager(this);
    }

    protected Class getProjectDeploymentClass()
    {
        return Oc4jProjectDeployment.class;
    }
}
