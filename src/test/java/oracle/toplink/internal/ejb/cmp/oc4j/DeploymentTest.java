/*
 * Tests deployment of the sample jar against HSQL databases. Each test binds the sample data
 * source to a database named after the jar counter, deploys, and then asks for the Dept manager's
 * session; that is when login, table creation and cache coordination happen. Checks then run
 * through JDBC on the same data source, counting rows in INFORMATION_SCHEMA or in the generated
 * tables. The tests cover cache-coordination settings, db-table-gen modes across redeployments
 * that share one database, tables held back when code generation is skipped, and data-source
 * errors.
 */
package oracle.toplink.internal.ejb.cmp.oc4j;

import static org.junit.Assert.*;

import com.evermind.security.SecuritySensitive;
import com.evermind.server.ejb.CmpContainer;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import example.DeptBean;
import example.SampleJar;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.toplink.exceptions.ValidationException;
import oracle.toplink.internal.sessions.DatabaseSessionImpl;
import oracle.toplink.jndi.JNDIConnector;
import oracle.toplink.platform.database.HSQLPlatform;
import oracle.toplink.remotecommand.RemoteCommandManager;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.Test;

/** Deployment of a jar at the first call that needs the session: logins, tables, cache coordination. */
public class DeploymentTest {
    /**
     * The platform property that every test here uses to target HSQL.
     */
    static final String HSQL = "<db-platform-class>oracle.toplink.platform.database.HSQLPlatform</db-platform-class>";
    /**
     * Counts jars; the jar file, session and database names all follow it, so lowering it makes
     * the next deploy reuse the same database.
     */
    private static int jars;

    /** Deploys the sample jar, under a session and database of its own, through the container stand-in. */
    static CmpContainer deploy(String pmProperties) {
        return deploy(SampleJar.descriptors("jar" + (++jars) + ".jar", "<session-name>jar" + jars + "</session-name>" + pmProperties));
    }

    static CmpContainer deploy(List descriptors) {
        CmpContainer container = new CmpContainer();
        // Binds the sample data source name to a database named after the current counter, for
        // example db3.
        container.bindDataSource(SampleJar.DATA_SOURCE, "db" + jars);
        container.deploy(descriptors);
        return container;
    }

    static DatabaseSessionImpl session(CmpContainer container) {
        // Asking for the session is what triggers the deployment work.
        return (DatabaseSessionImpl)((Oc4jPersistenceManager)container.getPersistenceManager("Dept")).getSession();
    }

    /**
     * Runs a query expected to return one number and reads column 1 of its first row. The
     * connection closes when the call returns.
     */
    static int count(String sql) throws Exception {
        try (Connection connection = ((DataSource)new InitialContext().lookup(SampleJar.DATA_SOURCE)).getConnection()) {
            ResultSet result = connection.createStatement().executeQuery(sql);
            result.next();
            return result.getInt(1);
        }
    }

    static int tables() throws Exception {
        // Counts only the tables in the PUBLIC schema, which is where the generated tables are
        // created.
        return count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
    }

    @Test
    public void deploymentLogsInCreatesTablesAndCoordinatesTheCache() throws Exception {
        // Registers the credentials under the user name that the cache-coordination element gives,
        // so the transport manager can look them up.
        SecuritySensitive.global().register("admin", "secret");
        CmpContainer container = deploy(HSQL + "<cache-coordination mode='synchronous' server-url='ormi://localhost/app' server-user='admin'/>");
        DatabaseSessionImpl session = session(container);
        assertTrue(session.isConnected());
        assertTrue(session.getLogin().getPlatform() instanceof HSQLPlatform);
        assertEquals(JNDIConnector.class, session.getLogin().getConnector().getClass());
        // The write login uses a JNDIConnector, while the read login uses the non-JTA connector.
        assertEquals(Oc4jNonJtaConnector.class, session.getReadLogin().getConnector().getClass());
        assertTrue(session.getServerPlatform().isCMP());
        assertEquals("jar" + jars + ".jar", session.getProperty("oc4j.moduleName"));
        assertNotNull(session.getProfiler());
        assertEquals(4, tables());
        assertEquals(1, count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'TL_EMP' AND COLUMN_NAME = 'DEPT_FK'"));
        // The sequence row for Note exists and starts at 0.
        assertEquals(0, count("SELECT SEQ_COUNT FROM TL_SEQUENCE_JAR" + jars + " WHERE SEQ_NAME = 'Note_seq'"));

        RemoteCommandManager commands = (RemoteCommandManager)session.getCommandManager();
        assertEquals("ormi://localhost/app", commands.getUrl());
        // Synchronous mode turns off asynchronous propagation.
        assertFalse(commands.shouldPropagateAsynchronously());
        assertEquals("admin", commands.getTransportManager().getUserName());
        assertEquals("secret", commands.getTransportManager().getPassword());
        assertTrue(session.shouldPropagateChanges());
        // Undeploying disconnects the session.
        container.undeploy();
        assertFalse(session.isConnected());
    }

    @Test
    public void cacheCoordinationFallsBackToTheDefaultUserAndIsOffWithoutTheElement() {
        // Registers credentials for the user that cache coordination falls back to when
        // server-user is left out.
        SecuritySensitive.global().register("oc4jadmin", "welcome1");
        RemoteCommandManager commands = (RemoteCommandManager)session(deploy(HSQL + "<cache-coordination/>")).getCommandManager();
        assertEquals("oc4jadmin", commands.getTransportManager().getUserName());
        assertEquals("welcome1", commands.getTransportManager().getPassword());
        // With no mode given, propagation is asynchronous.
        assertTrue(commands.shouldPropagateAsynchronously());
        // Without a cache-coordination element there is no command manager.
        assertNull(session(deploy(HSQL)).getCommandManager());
    }

    @Test
    public void tableGenerationFollowsTheSetting() throws Exception {
        // The default mapping switches creation on: tables that exist keep their rows, unless
        // DropAndCreate replaces them.
        CmpContainer container = deploy(HSQL + "<default-mapping db-table-gen='UseExisting'/>");
        ((DeptBean.LocalHome)container.getHome("Dept", true)).create(Integer.valueOf(1), "One", 1);
        container.undeploy();
        // Lowering the counter makes the next deploy use the same jar, session and database, so
        // the row inserted above is still there.
        jars--;
        container = deploy(HSQL + "<default-mapping db-table-gen='Create'/>");
        session(container);
        // Create keeps existing tables, so the row survives.
        assertEquals(1, count("SELECT COUNT(*) FROM TL_DEPT"));
        container.undeploy();
        // The same jar number again; DropAndCreate replaces the table and removes the row.
        List descriptors = SampleJar.descriptors("jar" + jars + ".jar", "<session-name>jar" + jars + "</session-name>" + HSQL
            + "<default-mapping db-table-gen='DropAndCreate'/>");
        session(deploy(descriptors));
        assertEquals(0, count("SELECT COUNT(*) FROM TL_DEPT"));

        // Deployed again from its saved mapping, with an old platform name, the jar uses existing tables only.
        String saved = ((EntityDescriptor)descriptors.get(0)).getDeployedDescriptor();
        // A new jar number means a new, empty database. The platform name from the older package
        // is still resolved to the current HSQLPlatform.
        descriptors = SampleJar.descriptors("jar" + (++jars) + ".jar", "<session-name>jar" + jars + "</session-name>"
            + "<db-platform-class>oracle.toplink.internal.databaseaccess.HSQLPlatform</db-platform-class><default-mapping db-table-gen='UseExisting'/>");
        ((EntityDescriptor)descriptors.get(0)).deployedDescriptor = saved;
        assertTrue(session(deploy(descriptors)).getLogin().getPlatform() instanceof HSQLPlatform);
        assertEquals(0, tables());
    }

    @Test
    public void tablesWaitForCodeGeneration() throws Exception {
        // Only the persistence manager is set up, without container.deploy, so no bean code is
        // generated.
        List descriptors = SampleJar.descriptors("nocodegen" + (++jars) + ".jar", "<session-name>nocodegen" + jars + "</session-name>" + HSQL);
        CmpContainer container = new CmpContainer();
        container.bindDataSource(SampleJar.DATA_SOURCE, "db" + jars);
        Oc4jPersistenceManager pm = new Oc4jPersistenceManager();
        pm.preInit((EntityDescriptor)descriptors.get(0));
        pm.getPMDescriptorContents((EntityDescriptor)descriptors.get(0), new java.io.PrintWriter(new java.io.StringWriter()));
        // The session connects, but no tables are created.
        assertTrue(pm.getProjectDeployment().getSession().isConnected());
        assertEquals(0, tables());
    }

    @Test
    public void otherDataSourcesAreWarnedAndMissingOrUnmanagedOnesFail() {
        List descriptors = SampleJar.descriptors("ds" + (++jars) + ".jar", "<session-name>ds" + jars + "</session-name>" + HSQL);
        ((EntityDescriptor)descriptors.get(1)).dataSourceName = "jdbc/Other";
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is captured to read the warning, and restored in finally even if deployment
        // throws.
        System.setErr(new PrintStream(log));
        try {
            session(deploy(descriptors));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().contains("[6] multiple_ds_not_supported " + SampleJar.DATA_SOURCE));

        descriptors = SampleJar.descriptors("ds" + (++jars) + ".jar", "<session-name>ds" + jars + "</session-name>" + HSQL);
        for (int i = 0; i < descriptors.size(); i++) {
            ((EntityDescriptor)descriptors.get(i)).dataSourceName = "jdbc/Unbound";
        }
        try {
            session(deploy(descriptors));
            fail();
        } catch (ValidationException expected) {
            assertEquals("Cannot acquire data source [jdbc/Unbound]", expected.getMessage());
        }

        CmpContainer container = deploy(HSQL);
        JDBCDataSource plain = new JDBCDataSource();
        plain.setUrl("jdbc:hsqldb:mem:plain");
        // After deployment the name is rebound to a plain JDBCDataSource, which is not accepted
        // when the session is first requested.
        CmpContainer.bind(SampleJar.DATA_SOURCE, plain);
        try {
            session(container);
            fail();
        } catch (EJBException expected) {
            assertEquals("Data source [" + SampleJar.DATA_SOURCE + "] must be a managed data source", expected.getMessage());
        }
    }
}
