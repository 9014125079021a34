/*
 * Tests how Oc4jPersistenceManager.preInit turns a bean's persistence-manager properties into the
 * Oc4jCmpDom of its project deployment. Each test builds a one-bean EntityDescriptor from an XML
 * fragment wrapped in a pm-properties element, runs preInit and reads the resulting DOM. System
 * properties fill in settings the fragment leaves out. They are cleared after each test because
 * they are global to the JVM.
 */
package oracle.toplink.internal.ejb.cmp.oc4j;

import static org.junit.Assert.*;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;

/** The settings the container's preInit call reads from a jar's persistence-manager properties. */
public class PreInitTest {
    /**
     * Gives each descriptor its own jar name, for example beans3.jar, so the default session names
     * differ between tests.
     */
    private static int sessions;

    @After
    public void clearProperties() {
        System.clearProperty("toplink.defaultmapping.dbTableGenSetting");
        System.clearProperty("toplink.defaultmapping.useExtendedTableNames");
        System.clearProperty("toplink.databasePlatformClass");
    }

    private static EntityDescriptor descriptor(String pmProperties) throws Exception {
        EntityDescriptor desc = new EntityDescriptor();
        desc.beanName = "Bean";
        desc.applicationName = "app";
        desc.jarName = "beans" + (++sessions) + ".jar";
        desc.dataSourceName = "jdbc/ds";
        desc.cmpFields = new ArrayList();
        desc.finderDescriptors = new ArrayList();
        desc.relationshipDescriptors = new ArrayList();
        // Wraps the fragment in a pm-properties root and keeps that root element as the
        // descriptor's properties.
        desc.pmProperties = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(("<pm-properties>" + pmProperties + "</pm-properties>").getBytes())).getDocumentElement();
        desc.entityDescriptors = new HashMap();
        // The one-bean jar maps its own bean name to this descriptor.
        desc.entityDescriptors.put(desc.beanName, desc);
        desc.deploymentClassLoader = PreInitTest.class.getClassLoader();
        return desc;
    }

    private static Oc4jCmpDom preInit(EntityDescriptor desc) {
        Oc4jPersistenceManager pm = new Oc4jPersistenceManager();
        pm.preInit(desc);
        return (Oc4jCmpDom)pm.getProjectDeployment().getCmpDom();
    }

    @Test
    public void preInitReadsEverySetting() throws Exception {
        EntityDescriptor desc = descriptor(
            "<session-name>shop</session-name><project-class>p.Project</project-class>"
            + "<db-platform-class>oracle.toplink.platform.database.HSQLPlatform</db-platform-class>"
            + "<customization-class>p.Customizer</customization-class>"
            + "<cache-coordination mode='Asynchronous' server-url='ormi://host:23791' server-user='admin'/>"
            + "<default-mapping db-table-gen='DropAndCreate' extended-table-names='true'/>"
            + "<remote-relationships>true</remote-relationships>");
        Oc4jCmpDom dom = preInit(desc);
        assertEquals("shop", dom.getSessionName());
        assertEquals("p.Project", dom.getProjectClass());
        assertEquals("oracle.toplink.platform.database.HSQLPlatform", dom.getDatabasePlatformClass());
        assertEquals("p.Customizer", dom.getCustomizationClass());
        // The cache-coordination element alone turns sync on; the Asynchronous mode gives TRUE.
        assertTrue(dom.cacheSyncEnabled());
        assertEquals(Boolean.TRUE, dom.isAsynchronous());
        assertEquals("ormi://host:23791", dom.getServerUrl());
        assertEquals("admin", dom.getServerUser());
        // DropAndCreate turns on both table creation and table deletion.
        assertTrue(dom.isAutoCreateTables());
        assertTrue(dom.isAutoDeleteTables());
        assertEquals(Boolean.TRUE, dom.shouldUseExtendedTableNames());
        assertTrue(dom.shouldUseRemoteRelationships());
        // The project data source comes from the descriptor's dataSourceName.
        assertEquals("jdbc/ds", dom.getProjectDataSource());
    }

    @Test
    public void missingSettingsFallBackToDefaultsAndSystemProperties() throws Exception {
        System.setProperty("toplink.databasePlatformClass", "oracle.toplink.platform.database.HSQLPlatform");
        System.setProperty("toplink.defaultmapping.useExtendedTableNames", "TRUE");
        // An unknown mode still turns on cache sync but leaves isAsynchronous null.
        EntityDescriptor desc = descriptor("<cache-coordination mode='sometimes'/>");
        Oc4jPersistenceManager pm = new Oc4jPersistenceManager();
        pm.preInit(desc);
        Oc4jCmpDom dom = (Oc4jCmpDom)pm.getProjectDeployment().getCmpDom();
        // With no session-name, the session is called app_ plus the jar name, for example
        // app_beans2.jar.
        assertEquals("app_" + desc.jarName, dom.getSessionName());
        assertEquals("oracle.toplink.platform.database.HSQLPlatform", dom.getDatabasePlatformClass());
        assertNull(dom.getProjectClass());
        assertTrue(dom.cacheSyncEnabled());
        assertNull(dom.isAsynchronous());
        // The system property value TRUE, in upper case, is read as true.
        assertEquals(Boolean.TRUE, dom.shouldUseExtendedTableNames());
        // By default tables are created but not deleted.
        assertTrue(dom.isAutoCreateTables());
        assertFalse(dom.isAutoDeleteTables());
        assertFalse(dom.shouldUseRemoteRelationships());
        // The converted entity descriptors are reachable from the deployment.
        assertEquals("Bean", ((oracle.toplink.internal.ejb.cmp.api.EntityDescriptor)pm.getProjectDeployment().getEntityDescriptors().get("Bean")).getBeanName());
    }

    @Test
    public void tableGenerationComesFromDescriptorThenSystemPropertyThenDefault() throws Exception {
        System.setProperty("toplink.defaultmapping.dbTableGenSetting", "DropAndCreate");
        // The descriptor's lower-case useexisting wins over the DropAndCreate system property, so
        // tables are neither created nor deleted.
        Oc4jCmpDom dom = preInit(descriptor("<default-mapping db-table-gen='useexisting'/>"));
        assertFalse(dom.isAutoCreateTables());
        assertFalse(dom.isAutoDeleteTables());

        // An unknown descriptor value falls back to the system property DropAndCreate, which turns
        // on both flags.
        dom = preInit(descriptor("<default-mapping db-table-gen='bogus'/>"));
        assertTrue(dom.isAutoCreateTables());
        assertTrue(dom.isAutoDeleteTables());

        // UseExisting as a system property is no decision: the descriptor's default decides.
        System.setProperty("toplink.defaultmapping.dbTableGenSetting", "UseExisting");
        EntityDescriptor desc = descriptor("");
        desc.autoCreateTables = false;
        dom = preInit(desc);
        assertFalse(dom.isAutoCreateTables());
        // When neither the descriptor nor a system property sets extended names, the setting stays
        // null.
        assertNull(dom.shouldUseExtendedTableNames());
    }
}
