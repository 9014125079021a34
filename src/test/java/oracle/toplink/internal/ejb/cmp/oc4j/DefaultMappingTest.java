/*
 * Tests the default mapping. For each jar, preInit runs on every bean, and the first bean's
 * manager is asked for the mapping XML. The tests check the table, field, key, query and sequence
 * names in that XML, and the project installed in the deployment. Other tests read a saved mapping
 * back, use a named project class in place of the mapping, expect DefaultMappingException messages
 * for bad finders and fields, and call NamingGenerator and DefaultMappingHelper directly to check
 * naming that depends on the platform.
 */
package oracle.toplink.internal.ejb.cmp.oc4j;

import static org.junit.Assert.*;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import example.SampleJar;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.exceptions.DefaultMappingException;
import oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping.DefaultMappingHelper;
import oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping.NamingGenerator;
import oracle.toplink.mappings.SerializedObjectMapping;
import oracle.toplink.sessions.Project;
import oracle.toplink.tools.schemaframework.FieldDefinition;
import oracle.toplink.tools.workbench.XMLProjectWriter;

import org.junit.Test;

/** The default mapping the container's getPMDescriptorContents call generates and writes. */
public class DefaultMappingTest {
    /**
     * Counts jars across all tests, so each jar gets its own file and session name, for example
     * mapping3.jar with session map3.
     */
    private static int jars;

    public static class FixedProject extends Project {
    }

    static List jar(String pmProperties) {
        jars++;
        // For example, the third call builds mapping3.jar with session name map3 followed by the
        // given properties.
        return SampleJar.descriptors("mapping" + jars + ".jar", "<session-name>map" + jars + "</session-name>" + pmProperties);
    }

    static Oc4jPersistenceManager preInit(List descriptors) {
        // Every descriptor gets its own manager, but only the one for descriptors.get(0) is
        // returned, and the mapping is requested from it.
        Oc4jPersistenceManager first = null;
        for (Iterator i = descriptors.iterator(); i.hasNext();) {
            Oc4jPersistenceManager pm = new Oc4jPersistenceManager();
            pm.preInit((EntityDescriptor)i.next());
            first = first == null ? pm : first;
        }
        return first;
    }

    static String mappingXml(Oc4jPersistenceManager pm, List descriptors) {
        StringWriter xml = new StringWriter();
        // Writes the mapping generated for the first (Dept) descriptor into the buffer.
        pm.getPMDescriptorContents((EntityDescriptor)descriptors.get(0), new PrintWriter(xml));
        return xml.toString();
    }

    static String xml(Project project) {
        StringWriter xml = new StringWriter();
        // Turns a project back into XML under the usual file name, so an installed or reloaded
        // project can be compared with the written text.
        XMLProjectWriter.write("toplink-ejb-jar.xml", project, new PrintWriter(xml));
        return xml.toString();
    }

    @Test
    public void generatesWritesAndInstallsTheJarsMapping() {
        List descriptors = jar("<default-mapping db-table-gen='UseExisting'/>");
        Oc4jPersistenceManager pm = preInit(descriptors);
        String xml = mappingXml(pm, descriptors);
        assertTrue(xml, xml.contains("platform-class=\"oracle.toplink.platform.database.oracle.Oracle10Platform\""));
        // The sequence table is named after the session: session map1 gives TL_SEQUENCE_MAP1.
        assertTrue(xml, xml.contains("sequence-table=\"TL_SEQUENCE_MAP" + jars + "\""));
        assertTrue(xml, xml.contains("<table name=\"TL_DEPT\"/>"));
        assertTrue(xml, xml.contains("<primary-key field=\"TL_EMP.DEPTNO\"/>"));
        // A field named comment gets a trailing underscore, in the same way as date in the last
        // test.
        assertTrue(xml, xml.contains("field=\"TL_NOTE.COMMENT_\""));
        // The foreign key column is the CMR field name with _FK and points at Dept's ID key
        // column.
        assertTrue(xml, xml.contains("<foreign-key field=\"TL_EMP.DEPT_FK\" key=\"TL_DEPT.ID\"/>"));
        // The Byte array attribute has no direct column type, so it is mapped as serialized.
        assertTrue(xml, xml.contains("attribute=\"locale\" classification=\"[Ljava.lang.Byte;\" field=\"TL_DEPT.LOCALE\" type=\"serialized\""));
        assertTrue(xml, xml.contains("attribute=\"founded\" classification=\"java.sql.Timestamp\""));
        // The ejbql keeps the finder text with > escaped as &gt;, and the argument takes the
        // finder's double parameter type.
        assertTrue(xml, xml.contains("ejbql=\"SELECT OBJECT(d) FROM Dept d WHERE d.budget &gt; ?1 AND d.name IS NOT NULL\" name=\"findByBudgetAbove\" reference-class=\"example.DeptBean\" type=\"read-all\">\n      <argument name=\"1\" type=\"double\"/>"));
        assertTrue(xml, xml.contains("name=\"findByPrimaryKey\" reference-class=\"example.EmpBean\" type=\"read-object\">\n      <argument name=\"primaryKey\" type=\"example.EmpBean$Key\"/>"));
        // The sequence name is the bean name plus _seq, for the generated TL_UNKNOWN_PK key
        // column.
        assertTrue(xml, xml.contains("sequence-field=\"TL_NOTE.TL_UNKNOWN_PK\" sequence-name=\"Note_seq\""));

        // The generated project is the deployment's, and table creation is switched on.
        Oc4jProjectDeployment deployment = (Oc4jProjectDeployment)pm.getProjectDeployment();
        assertTrue(((Oc4jCmpDom)deployment.getCmpDom()).isAutoCreateTables());
        ClassDescriptor dept = pm.getDescriptor();
        // The installed descriptor is found by bean class and must be the same object the manager
        // holds.
        assertSame(deployment.getProject().getDescriptors().get(example.DeptBean.class), dept);
        assertTrue(dept.getMappingForAttributeName("locale") instanceof SerializedObjectMapping);
        // The installed project writes back to exactly the same XML that getPMDescriptorContents
        // produced.
        assertEquals(xml, xml(deployment.getProject()));
    }

    @Test
    public void savedMappingIsReadBackIntoAnEqualProject() throws Exception {
        List descriptors = jar("<default-mapping extended-table-names='true'/>");
        String xml = mappingXml(preInit(descriptors), descriptors);
        // With extended names the jar name is added to the bean name, with its dot turned into an
        // underscore, for example DEPT_MAPPING2_JAR_SAMPLE for mapping2.jar.
        assertTrue(xml, xml.contains("<table name=\"DEPT_MAPPING" + jars + "_JAR_SAMPLE\"/>"));
        File saved = File.createTempFile("toplink-ejb-jar", ".xml");
        saved.deleteOnExit();
        Files.write(saved.toPath(), xml.getBytes("UTF-8"));

        // A second jar with no properties is pointed at the saved file, so preInit reads that
        // mapping. The reloaded project must print identically.
        List redeployed = jar("");
        ((EntityDescriptor)redeployed.get(0)).deployedDescriptor = saved.getPath();
        assertEquals(xml, xml(preInit(redeployed).getProjectDeployment().getProject()));
    }

    @Test
    public void namedProjectClassIsUsedInsteadOfTheDefaultMapping() {
        List descriptors = jar("<project-class>" + FixedProject.class.getName() + "</project-class>");
        Oc4jPersistenceManager pm = preInit(descriptors);
        // When a project class is named, the manager writes a one-line message instead of mapping
        // XML.
        assertEquals("project_class_used [" + FixedProject.class.getName() + "]", mappingXml(pm, descriptors).trim());
        assertTrue(pm.getProjectDeployment().getProject() instanceof FixedProject);
    }

    @Test
    public void badFindersAndFieldsFailTheMapping() {
        // Each row gives a finder or field name, a parameter type (null marks the cmp-field case)
        // and the expected message.
        String[][] cases = {
            { "findByColour", "java.lang.String", "Finder [findByColour] with parameters [java.lang.String] of bean [Dept] is not defined in its home interfaces" },
            { "findByName", "no.such.Type", "Parameter type [no.such.Type] of finder [findByName] of bean [Dept] not found" },
            { "colour", null, "Getter [getColour] not found on bean class [example.DeptBean]" } };
        for (int i = 0; i < cases.length; i++) {
            List descriptors = jar("");
            EntityDescriptor dept = (EntityDescriptor)descriptors.get(0);
            if (cases[i][1] == null) {
                // Replaces the cmp fields with id and a field that DeptBean has no getter for.
                dept.cmpFields = Arrays.asList(new String[] { "id", cases[i][0] });
            } else {
                SampleJar.finder(dept, cases[i][0], "SELECT OBJECT(d) FROM Dept d", cases[i][1]);
            }
            try {
                mappingXml(preInit(descriptors), descriptors);
                // Reached only if the mapping was generated without an error.
                fail(cases[i][0]);
            } catch (DefaultMappingException expected) {
                assertEquals(cases[i][2], expected.getMessage());
            }
        }
    }

    @Test
    public void namesFollowThePlatformsRules() {
        List descriptors = jar("");
        EntityDescriptor dept = (EntityDescriptor)descriptors.get(0);
        // With no platform property, the naming follows the default platform, the same one the XML
        // names above.
        NamingGenerator oracle = new NamingGenerator().init(new Oc4jCmpDom(dept), getClass().getClassLoader());
        // The TL_ prefix plus the upper-cased name cut to 27 characters makes 30. The 32 input
        // letters lose their last five.
        assertEquals("TL_" + "ABCDEFGHIJKLMNOPQRSTUVWXYZA", oracle.buildSimpleTableName("abcdefghijklmnopqrstuvwxyzabcdef"));
        String extended = oracle.buildExtendableTableName("Dept_a-very-long-jar-name.jar_application");
        assertEquals(30, extended.length());
        // Hyphens and the dot become underscores, and the result is cut to 30 characters.
        assertTrue(extended, extended.startsWith("DEPT_A_VERY_LONG_JAR_N") && extended.charAt(23) == '_');
        assertEquals("DATE_", oracle.getDefaultFieldName("date"));
        // Index 0 gives the plain _FK suffix.
        assertEquals("DEPT_FK", oracle.getForeignKeyFieldName("dept", 0));

        DefaultMappingHelper helper = new DefaultMappingHelper(oracle);
        List empKey = (List)helper.getPrimaryKeyFieldDefinitions((EntityDescriptor)descriptors.get(1));
        Hashtable fks = helper.getForeignKeyFieldDefinitions(empKey, "Emp", "boss");
        // Because Emp's key has two columns, the foreign key columns are numbered from 1: BOSS_FK1
        // and BOSS_FK2.
        assertEquals("BOSS_FK1", ((FieldDefinition)fks.get(empKey.get(0))).getName());
        assertEquals("BOSS_FK2", ((FieldDefinition)fks.get(empKey.get(1))).getName());

        // Changing the properties and building a new generator switches the platform to HSQL.
        dept.pmProperties = com.evermind.server.ejb.CmpContainer.parse("<p><db-platform-class>oracle.toplink.platform.database.HSQLPlatform</db-platform-class></p>");
        NamingGenerator hsql = new NamingGenerator().init(new Oc4jCmpDom(dept), getClass().getClassLoader());
        assertEquals("DATE", hsql.getDefaultFieldName("date"));
        // Under HSQL the same 32 letters are kept whole, and date gets no underscore.
        assertEquals("TL_ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEF", hsql.buildSimpleTableName("abcdefghijklmnopqrstuvwxyzabcdef"));
    }
}
