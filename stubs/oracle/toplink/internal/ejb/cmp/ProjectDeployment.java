// Stand-in for the persistence framework's deployment of one jar: its settings, entity views, project and session.
package oracle.toplink.internal.ejb.cmp;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.ejb.DeploymentException;
import oracle.toplink.internal.ejb.cmp.api.EntityDescriptor;
import oracle.toplink.internal.ejb.cmp.api.FinderDescriptor;
import oracle.toplink.internal.ejb.cmp.api.impl.AbstractCmpDom;
import oracle.toplink.internal.helper.ConversionManager;
import oracle.toplink.internal.sessions.AbstractSession;
import oracle.toplink.internal.sessions.DatabaseSessionImpl;
import oracle.toplink.jndi.JNDIConnector;
import oracle.toplink.queryframework.ObjectLevelReadQuery;
import oracle.toplink.queryframework.ReadAllQuery;
import oracle.toplink.queryframework.ReadObjectQuery;
import oracle.toplink.sessions.DatabaseLogin;
import oracle.toplink.sessions.Project;
import oracle.toplink.tools.sessionconfiguration.SessionCustomizer;

public abstract class ProjectDeployment {
    /** Session name -> deployment, one per jar. */
    private static final Map deployments = new HashMap();

    protected AbstractCmpDom cmpDom;
    protected ClassLoader jarLoader;
    /** Bean name -> EntityDescriptor. */
    protected Map entityDescriptors;
    protected ConversionManager conversionManager = ConversionManager.getDefaultManager();
    protected Project project;
    protected DatabaseSessionImpl session;
    /** Bean name -> PersistenceManagerBase. */
    protected Map persistenceManagers = new HashMap();

    public static synchronized ProjectDeployment findOrCreate(AbstractCmpDom cmpDom, ClassLoader loader, Class deploymentClass, Map beanMap) {
        ProjectDeployment deployment = (ProjectDeployment)deployments.get(cmpDom.getSessionName());
        if (deployment == null) {
            try {
                deployment = (ProjectDeployment)deploymentClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot create " + deploymentClass.getName(), exception);
            }
            deployment.cmpDom = cmpDom;
            deployment.jarLoader = loader;
            deployment.convertOldEntityDescriptors(beanMap);
            deployments.put(cmpDom.getSessionName(), deployment);
        }
        return deployment;
    }

    public abstract void convertOldEntityDescriptors(Object oldDescriptors);

    public AbstractCmpDom getCmpDom() { return cmpDom; }
    public ClassLoader getJarLoader() { return jarLoader; }
    public Map getEntityDescriptors() { return entityDescriptors; }

    public void addPersistenceManager(String beanName, PersistenceManagerBase pm) {
        persistenceManagers.put(beanName, pm);
    }

    public PersistenceManagerBase getPersistenceManager(String beanName) {
        return (PersistenceManagerBase)persistenceManagers.get(beanName);
    }

    /** Each bean's descriptor in the project gets a query for each EJB QL finder it defines no query for. */
    public void setProject(Project project) {
        this.project = project;
        for (Iterator i = entityDescriptors.values().iterator(); i.hasNext();) {
            EntityDescriptor desc = (EntityDescriptor)i.next();
            ClassDescriptor descriptor = project.getClassDescriptor(desc.getBeanClass());
            desc.setDescriptor(descriptor);
            for (Iterator f = desc.getFinders().iterator(); descriptor != null && f.hasNext();) {
                FinderDescriptor finder = (FinderDescriptor)f.next();
                if (finder.getEjbql() != null && descriptor.getQueryManager().getQuery(finder.getMethodName()) == null) {
                    descriptor.getQueryManager().addQuery(buildFinderQuery(desc, finder));
                }
            }
        }
    }

    /** A read-all query for a Collection or Enumeration return, else a read-object query, with arguments "1", "2"... */
    protected ObjectLevelReadQuery buildFinderQuery(EntityDescriptor desc, FinderDescriptor finder) {
        Class type = finder.getReturnType();
        ObjectLevelReadQuery query = type != null && (Collection.class.isAssignableFrom(type) || Enumeration.class.isAssignableFrom(type))
            ? (ObjectLevelReadQuery)new ReadAllQuery() : new ReadObjectQuery();
        query.setReferenceClass(desc.getBeanClass());
        query.setName(finder.getMethodName());
        query.setEJBQLString(finder.getEjbql());
        query.setCacheUsage(5);
        for (int i = 0; i < finder.getParams().size(); i++) {
            query.addArgument(String.valueOf(i + 1), (Class)finder.getParams().get(i));
        }
        return query;
    }

    /** The project given by setProject, else the project class, else the saved mapping XML. */
    public Project getProject() {
        if (project == null) {
            if (cmpDom.getProjectClass() != null) {
                try {
                    setProject((Project)jarLoader.loadClass(cmpDom.getProjectClass()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Cannot load project class " + cmpDom.getProjectClass(), exception);
                }
            } else {
                setProject(readProject());
            }
        }
        return project;
    }

    protected abstract Project readProject();

    /** The jar's session, deployed at the first call that needs it. */
    public synchronized DatabaseSessionImpl getSession() {
        if (session == null) {
            deploy();
        }
        return session;
    }

    /**
     * Deploys the jar: each descriptor's policies, the session with its server platform, logins
     * and settings, the customization class, cache coordination, and the login.
     */
    protected void deploy() {
        Project project = getProject();
        for (Iterator i = persistenceManagers.values().iterator(); i.hasNext();) {
            PersistenceManagerBase pm = (PersistenceManagerBase)i.next();
            ClassDescriptor descriptor = pm.getDescriptor();
            configureInstantiationPolicy(descriptor, pm);
            configureCopyPolicy(descriptor, pm);
            descriptor.getCMPPolicy().setLifeCycleManager(pm.getLifeCycleManager());
        }
        session = new DatabaseSessionImpl(project);
        setServerPlatform(session);
        configureLogin(project.getLogin());
        DatabaseLogin readLogin = project.getLogin().clone();
        configureReadLogin(readLogin);
        session.setReadLogin(readLogin);
        configureSession();
        if (cmpDom.getCustomizationClass() != null) {
            try {
                ((SessionCustomizer)jarLoader.loadClass(cmpDom.getCustomizationClass()).getDeclaredConstructor().newInstance()).customize(session);
            } catch (Exception exception) {
                throw new IllegalStateException("Customization class " + cmpDom.getCustomizationClass() + " failed", exception);
            }
        }
        initializeCacheSynchronization();
        sessionLogin();
    }

    /** Logs the session out and forgets the deployment, so the jar can deploy again. */
    public synchronized void undeploy() {
        if (session != null) {
            session.logout();
            session = null;
        }
        synchronized (ProjectDeployment.class) {
            deployments.remove(cmpDom.getSessionName());
        }
    }

    protected abstract void configureInstantiationPolicy(ClassDescriptor descriptor, PersistenceManagerBase pm);

    protected abstract void configureCopyPolicy(ClassDescriptor descriptor, PersistenceManagerBase pm);

    protected abstract void setServerPlatform(AbstractSession session);

    protected void configureLogin(DatabaseLogin login) {
        configureLoginFromDescriptor(login);
    }

    /** The generic descriptor holds no login settings; a container's deployment adds its own. */
    protected void configureLoginFromDescriptor(DatabaseLogin login) {
    }

    /** Writes go through a connector to the data source bound under that name. */
    protected void configureDataSource(DatabaseLogin login, String dataSourceName) {
        try {
            login.setConnector(new JNDIConnector(new InitialContext(), dataSourceName));
        } catch (NamingException exception) {
            throw DeploymentException.errorConnectingToDataSource(dataSourceName, exception);
        }
    }

    /** The read login starts as a copy of the login; a container's deployment gives it its connector. */
    protected void configureReadLogin(DatabaseLogin readLogin) {
    }

    /** The session needs no settings beyond its project's; a container's deployment adds its own. */
    protected void configureSession() {
    }

    protected abstract void initializeCacheSynchronization();

    public void sessionLogin() {
        session.login();
    }
}
