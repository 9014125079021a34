// Stand-in for the persistence framework's deployment of one jar: its settings, entity views, project and session.
package oracle.toplink.internal.ejb.cmp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.internal.ejb.cmp.api.EntityDescriptor;
import oracle.toplink.internal.ejb.cmp.api.impl.AbstractCmpDom;
import oracle.toplink.internal.helper.ConversionManager;
import oracle.toplink.internal.sessions.AbstractSession;
import oracle.toplink.internal.sessions.DatabaseSessionImpl;
import oracle.toplink.sessions.DatabaseLogin;
import oracle.toplink.sessions.Project;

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

    public void setProject(Project project) {
        this.project = project;
        for (Iterator i = entityDescriptors.values().iterator(); i.hasNext();) {
            EntityDescriptor desc = (EntityDescriptor)i.next();
            desc.setDescriptor(project.getClassDescriptor(desc.getBeanClass()));
        }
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

    protected void deploy() {
        throw new UnsupportedOperationException();
    }

    public void undeploy() {
        throw new UnsupportedOperationException();
    }

    protected void configureInstantiationPolicy(ClassDescriptor descriptor, PersistenceManagerBase pm) {
        throw new UnsupportedOperationException();
    }

    protected void configureCopyPolicy(ClassDescriptor descriptor, PersistenceManagerBase pm) {
        throw new UnsupportedOperationException();
    }

    protected void setServerPlatform(AbstractSession session) {
        throw new UnsupportedOperationException();
    }

    protected void configureLogin(DatabaseLogin login) {
        throw new UnsupportedOperationException();
    }

    protected void configureLoginFromDescriptor(DatabaseLogin login) {
        throw new UnsupportedOperationException();
    }

    protected void configureDataSource(DatabaseLogin login, String dataSourceName) {
        throw new UnsupportedOperationException();
    }

    protected void configureReadLogin(DatabaseLogin readLogin) {
        throw new UnsupportedOperationException();
    }

    protected void configureSession() {
        throw new UnsupportedOperationException();
    }

    protected void initializeCacheSynchronization() {
        throw new UnsupportedOperationException();
    }

    public void sessionLogin() {
        throw new UnsupportedOperationException();
    }
}
