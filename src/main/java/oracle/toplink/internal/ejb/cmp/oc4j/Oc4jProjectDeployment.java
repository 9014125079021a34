/*
 * Adapts the generic CMP project deployment to the OC4J container. It builds entity descriptors
 * through Oc4jDescriptorBuilder, points the main and read logins at the project data source,
 * rewrites legacy database platform class names, and installs an OC4J server platform in CMP mode.
 * sessionLogin checks the entities' data sources, logs in through the superclass and then creates
 * default tables, but only when setIsCodeGenCalled(true) was called beforehand. During session
 * configuration it adds DMS profiling, a module-name property and, when enabled, cache
 * synchronization. Each descriptor gets factory-based instantiation and a copy policy that
 * allocates working clones through the OC4J EJB factory.
 */
package oracle.toplink.internal.ejb.cmp.oc4j;

import com.evermind.security.SecuritySensitive;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.descriptors.copying.AbstractCopyPolicy;
import oracle.toplink.ejb.DeploymentException;
import oracle.toplink.internal.ejb.cmp.CmpProjectReader;
import oracle.toplink.internal.ejb.cmp.PersistenceManagerBase;
import oracle.toplink.internal.ejb.cmp.ProjectDeployment;
import oracle.toplink.internal.ejb.cmp.TopLinkCmpEntity;
import oracle.toplink.internal.ejb.cmp.api.EntityDescriptor;
import oracle.toplink.internal.sessions.AbstractSession;
import oracle.toplink.internal.sessions.DatabaseSessionImpl;
import oracle.toplink.logging.AbstractSessionLog;
import oracle.toplink.platform.server.oc4j.Oc4j_10_1_3_Platform;
import oracle.toplink.queryframework.ObjectBuildingQuery;
import oracle.toplink.remotecommand.CommandManager;
import oracle.toplink.remotecommand.RemoteCommandManager;
import oracle.toplink.sessions.DatabaseLogin;
import oracle.toplink.sessions.DatabaseRecord;
import oracle.toplink.sessions.Project;
import oracle.toplink.sessions.Record;
import oracle.toplink.sessions.Session;
import oracle.toplink.sessions.UnitOfWork;
import oracle.toplink.tools.profiler.DMSPerformanceProfiler;
import oracle.toplink.tools.schemaframework.SchemaManager;

/**
 *  OC4J specific CMP project deployment.
 *  <p>
 *    {@link ProjectDeployment#convertOldEntityDescriptors(Object)}
 *    is overridden to build the entity descriptors with the
 *    Oc4jDescriptorBuilder.
 */
public class Oc4jProjectDeployment extends ProjectDeployment {
    /** Default user name to use when sending cache synchronization events. */
    private static final String DEFAULT_USER = "oc4jadmin";
    /**
     * Whether code generation was called; default tables are only
     * created after session login in that case.
     */
    private boolean isCodeGenCalled = false;

    /**
     * Oc4jProjectDeployment constructor.
     */
    public Oc4jProjectDeployment() {
    }

    /**
     * Convert old descriptors to new descriptors.
     */
    public void convertOldEntityDescriptors(Object oldDescriptors) {
        //Only convert once
        if (entityDescriptors == null) {
            // The null check means repeated calls keep the first result. The argument is cast to
            // Map without a check, so any other type throws ClassCastException. The CMP DOM's
            // remote-relationship flag is passed through to the builder.
            entityDescriptors =
                new Oc4jDescriptorBuilder(
                    (Map)oldDescriptors,
                    conversionManager,
                    getCmpDom().shouldUseRemoteRelationships()).getEntityDescriptors();
        }

    }

    /**
     * Set an OC4J server platform in CMP mode on the session.
     */
    protected void setServerPlatform(AbstractSession session) {
        // The session is cast to DatabaseSessionImpl here and again below, so any other
        // AbstractSession subtype throws ClassCastException.
        Oc4j_10_1_3_Platform serverPlatform = new Oc4j_10_1_3_Platform((DatabaseSessionImpl) session);
        serverPlatform.setIsCMP(true);
        ((DatabaseSessionImpl) session).setServerPlatform(serverPlatform);
    }

    protected void configureLogin(DatabaseLogin login) {
        super.configureLogin(login);
        // Runs after the superclass configuration, so the project data source is applied last to
        // the same login.
        configureDataSource(login, getCmpDom().getProjectDataSource());
    }
    
    /**
     * INTERNAL:
     * Configure the read login.
     * Use a non-JTA connector to the project data source.
     */
    protected void configureReadLogin(DatabaseLogin readLogin) {
        super.configureReadLogin(readLogin);
        try {
            // A new JNDI InitialContext is created on each call. A NamingException from it or from
            // the connector is wrapped in a DeploymentException that names the data source, so
            // deployment stops instead of going on without a read connector.
            readLogin.setConnector(new Oc4jNonJtaConnector(new InitialContext(), getCmpDom().getProjectDataSource()));
        } catch (NamingException ne) {
            throw DeploymentException.errorConnectingToDataSource(getCmpDom().getProjectDataSource(), ne);
        }            
    }
    /**
     * INTERNAL:
     * Configure the login from the ejb-jar descriptor.
     * Overridden here to correct the databasePlatform value from the descriptor.
     **/
    protected void configureLoginFromDescriptor(DatabaseLogin login) {
        super.configureLoginFromDescriptor(login);
        // The DOM is cast to Oc4jCmpDom. The platform class name it gives may still use an old
        // package, and the chain below rewrites it: for example,
        // oracle.toplink.internal.databaseaccess.OraclePlatform becomes
        // oracle.toplink.platform.database.oracle.OraclePlatform, while any name not listed passes
        // through unchanged.
        String platform = ((Oc4jCmpDom)getCmpDom()).getDatabasePlatformClass();
        // Map old platform class names to the new platform packages.
        if ("oracle.toplink.internal.databaseaccess.AccessPlatform".equals(platform)) {
            platform = "oracle.toplink.platform.database.AccessPlatform";
        } else if ("oracle.toplink.internal.databaseaccess.AttunityPlatform".equals(platform)) {
            platform = "oracle.toplink.platform.database.AttunityPlatform";
        } else if ("oracle.toplink.internal.databaseaccess.CloudscapePlatform".equals(platform)) {
            platform = "oracle.toplink.platform.database.CloudscapePlatform";
        } else if ("oracle.toplink.internal.databaseaccess.DatabasePlatform".equals(platform)) {
            platform = "oracle.toplink.platform.database.DatabasePlatform";
        } else if ("oracle.toplink.internal.databaseaccess.DB2MainframePlatform".equals(platform)) {
            platform = "oracle.toplink.platform.database.DB2MainframePlatform";
        } else if ("oracle.toplink.internal.databaseaccess.DB2Platform".equals(platform)) {
            platform = "oracle.toplink.platform.database.DB2Platform";
        } else if ("oracle.toplink.internal.databaseaccess.DBasePlatform".equals(platform)) {
            platform = "oracle.toplink.platform.database.DBasePlatform";
        } else if ("oracle.toplink.internal.databaseaccess.HSQLPlatform".equals(platform)) {
            platform = "oracle.toplink.platform.database.HSQLPlatform";
        } else if ("oracle.toplink.internal.databaseaccess.InformixPlatform".equals(platform)) {
            platform = "oracle.toplink.platform.database.InformixPlatform";
        } else if ("oracle.toplink.internal.databaseaccess.OraclePlatform".equals(platform)) {
            platform = "oracle.toplink.platform.database.oracle.OraclePlatform";
        } else if ("oracle.toplink.internal.databaseaccess.PointBasePlatform".equals(platform)) {
            platform = "oracle.toplink.platform.database.PointBasePlatform";
        } else if ("oracle.toplink.internal.databaseaccess.SQLAnyWherePlatform".equals(platform)) {
            platform = "oracle.toplink.platform.database.SQLAnyWherePlatform";
        } else if ("oracle.toplink.internal.databaseaccess.SQLServerPlatform".equals(platform)) {
            platform = "oracle.toplink.platform.database.SQLServerPlatform";
        } else if ("oracle.toplink.internal.databaseaccess.SybasePlatform".equals(platform)) {
            platform = "oracle.toplink.platform.database.SybasePlatform";
        } else if ("oracle.toplink.oraclespecific.Oracle8Platform".equals(platform)) {
            platform = "oracle.toplink.platform.database.oracle.Oracle8Platform";
        } else if ("oracle.toplink.oraclespecific.Oracle9Platform".equals(platform)) {
            platform = "oracle.toplink.platform.database.oracle.Oracle9Platform";
        }

        // A null name leaves the login's existing platform setting alone, so only an explicit
        // descriptor value is applied.
        if (platform != null) {
            login.setPlatformClassName(platform);
        }
    }

    /**
     *  Validate the data source, log in and, if code generation was called,
     *  create the default tables.
     */
    public void sessionLogin() {
        // Validation runs before login and only logs a warning, so it never blocks the login.
        validateDataSource();
        super.sessionLogin();
        // Test if code gen was just called.
        if (isCodeGenCalled()) {
            // Tables are created only after the superclass login, because the SchemaManager below
            // works through the logged-in session.
            createDefaultTables();
        }

    }

    private void validateDataSource() {
        String dsName = getCmpDom().getProjectDataSource();

        // Each entity's data source name is compared with the project's. The loop breaks at the
        // first mismatch, so at most one warning is logged per call.
        for (Iterator descIter =
                getEntityDescriptors().values().iterator();
            descIter.hasNext();
            ) {

            EntityDescriptor desc = (EntityDescriptor)descIter.next();
            // check across the entities in this persistence unit (JAR)
            if (!desc.getDataSourceName().equals(dsName)) {
                // log warning -- multiple data sources not supported
                AbstractSessionLog.getLog().log(
                    6,
                    "multiple_ds_not_supported", dsName);
                break;
            }
        }
    }

    /**
     * Does nothing unless the DOM enables auto-create. If auto-delete is also enabled, the default
     * tables are replaced (dropped and recreated); otherwise they are only created.
     */
    public void createDefaultTables() {
        Oc4jCmpDom dom = (Oc4jCmpDom)getCmpDom();
        if (dom.isAutoCreateTables()) {
            SchemaManager schemaMgr = new SchemaManager(getSession());//create schema using session
            if (dom.isAutoDeleteTables()) {
                schemaMgr.replaceDefaultTables(false, false);
            } else {
                schemaMgr.createDefaultTables(false);
            }
        }
    }

    protected Project readProject() {
        Oc4jCmpDom dom = (Oc4jCmpDom)getCmpDom();
        // The project is read from the deployed descriptor of the DOM's entity descriptor, using
        // the jar loader for class resolution.
        return new 
             CmpProjectReader(dom.getEntityDescriptor().getDeployedDescriptor(), 
                             dom,
                              getJarLoader()).readProject();            
    }

    /**
     * Set up a remote command manager to be used when cache
     * sync-ing across servers in a cluster.
     * If cache synchronization is not enabled, nothing is initialized.
     */
    protected void initializeCacheSynchronization() {
        Oc4jCmpDom cmpDom = ((Oc4jCmpDom)getCmpDom());
        // Returning early means no command manager is created and change propagation on the
        // session stays as it was.
        if(!cmpDom.cacheSyncEnabled()){
            return;
        }
        // The manager is built on the session field directly. The asynchronous flag and the URL
        // are applied only when the DOM supplies a non-null value; otherwise the manager's own
        // defaults stay.
        CommandManager commandMgr = new RemoteCommandManager(session);

        if(cmpDom.isAsynchronous() != null){
            commandMgr.setShouldPropagateAsynchronously(
                cmpDom.isAsynchronous().booleanValue());
        }

        if(cmpDom.getServerUrl() != null){
            commandMgr.setUrl(cmpDom.getServerUrl());
        }
        // Falls back to DEFAULT_USER when the DOM names no server user.
        String username = DEFAULT_USER;
        if(cmpDom.getServerUser() != null){
            username = cmpDom.getServerUser();
        }
        SecuritySensitive securityMgr = SecuritySensitive.global();
        // The clear password is obtained by passing the chosen user name, prefixed with "->", to
        // decode on the global SecuritySensitive instance. The result is then set on the transport
        // manager along with the user name.
        String clearPassword = securityMgr.decode("->" + username);

        commandMgr.getTransportManager().setUserName(username);
        commandMgr.getTransportManager().setPassword(clearPassword);
        
        // Propagation is switched on only after the transport credentials are in place.
        session.setShouldPropagateChanges(true);
    }

    /**
     * Configures the session - adds DMS instrumentation hooks.
     */
    protected void configureSession() {
      super.configureSession();

      // The DMS profiler is installed unless the oracle.dms.sensors system property is exactly
      // "none". If the property is unset, getProperty returns null and the profiler is still
      // installed.
      if (!"none".equals(System.getProperty("oracle.dms.sensors"))) {
          getSession().setProfiler(new DMSPerformanceProfiler(getSession()));
      }

      //setting module name in session properties
      getSession().setProperty("oc4j.moduleName", getModuleName());

    }

    
    protected void configureInstantiationPolicy(
        ClassDescriptor descriptor,
        PersistenceManagerBase pm) {
        // Read-only descriptors are instantiated through the factory's
        // allocateReadOnlyBean method, others through createBean.
            
        if(descriptor.shouldBeReadOnly()) {
             descriptor.getInstantiationPolicy().useFactoryInstantiationPolicy(
                  pm.getEJBFactory(), "allocateReadOnlyBean");            
        } else {
              descriptor.getInstantiationPolicy().useFactoryInstantiationPolicy(
                                                                         pm.getEJBFactory(), 
                                                                         "createBean");
        }        
    }

    //Method added to return the module name
    //Assumption is all descriptors for the session have the same module name
    private String getModuleName() {
      // Only the first descriptor in the map's iteration order is consulted. With no descriptors
      // the name is "unknown".
      Iterator entityDescriptorsIterator = getEntityDescriptors().values().iterator();

      String moduleName = null;

      if (entityDescriptorsIterator.hasNext()) {
        moduleName = ((EntityDescriptor)entityDescriptorsIterator.next()).getJarName();
      }
      else {
        moduleName ="unknown";
      }

      return  moduleName;
    }

    /**
     * Read by sessionLogin to decide whether to create tables, so the flag must be set before
     * login to have any effect.
     */
    public boolean isCodeGenCalled() {
        return isCodeGenCalled;
    }

    public void setIsCodeGenCalled(boolean isCodeGenCalled) {
        this.isCodeGenCalled = isCodeGenCalled;
    }

    /**
     * Configure the copy policy on a descriptor. Working copy clones are
     * allocated through the OC4J EJB factory from the primary key.
     */
    protected void configureCopyPolicy(ClassDescriptor descriptor, final PersistenceManagerBase pm) {
        // The anonymous policy captures pm, which is why the parameter is final. Each method casts
        // the object it receives to TopLinkCmpEntity, and the working-copy methods also cast the
        // factory to Oc4jEJBFactory.
        descriptor.setCopyPolicy(new AbstractCopyPolicy() {
            public Object buildClone(Object domainObject, Session session) {

                return ((TopLinkCmpEntity)domainObject).clone();
            }

            public Object buildWorkingCopyClone(Object domainObject, Session session) {
                // Working copies of an existing object come from the entity's own generated method
                // rather than from the factory.
                return ((TopLinkCmpEntity)domainObject).__buildWorkingCloneTopLink();
            }

            public Object buildWorkingCopyCloneFromRow(Record row, ObjectBuildingQuery query, Vector primaryKey, UnitOfWork uow) {
                Oc4jEJBFactory factory = (Oc4jEJBFactory)pm.getEJBFactory();
                // The row is cast to DatabaseRecord and turned into a key object by the factory.
                // The bean is then allocated for that key within the unit of work, and its flags
                // mark it as a working copy rather than the original.
                Object pk = factory.createKeyFromRow((DatabaseRecord)row, query, primaryKey);
                TopLinkCmpEntity clone = factory.allocateBean(pk, uow);
                clone.setIsOriginalTopLink(false);
                clone.setIsWorkingCopyCloneTopLink(true);
                return clone;
            }

            public Object buildWorkingCopyCloneFromPrimaryKeyObject(Object primaryKeyObject, ObjectBuildingQuery query, UnitOfWork uow) {
                Oc4jEJBFactory factory = (Oc4jEJBFactory)pm.getEJBFactory();
                // Sets the same flags as the row-based variant, but the key object is supplied
                // ready-made, so no row conversion is needed.
                TopLinkCmpEntity clone = factory.allocateBean(primaryKeyObject, uow);
                clone.setIsOriginalTopLink(false);
                clone.setIsWorkingCopyCloneTopLink(true);
                return clone;
            }

            public boolean buildsNewInstance() {
                return false;
            }
        });
    }


}
