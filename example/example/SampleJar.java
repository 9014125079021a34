/*
 * Builds in code the entity descriptors that the container reads for the sample jar: Dept with an
 * Integer key, Emp with the Key class, and Note with an Object key, along with their finders and
 * the Dept-Emp relationship. descriptors creates them through bean, finder and relate. All of them
 * share one parsed pm-properties element and one map of the jar's beans. redeployed edits the
 * mapping XML that a first deployment saved and points fresh descriptors at it.
 */
package example;

import com.evermind.server.ejb.CmpContainer;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;
import com.oracle.server.ejb.persistence.deployment.FinderDescriptor;
import com.oracle.server.ejb.persistence.deployment.RelationshipDescriptor;
import com.oracle.server.ejb.persistence.deployment.RelationshipRoleDescriptor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Sample input: the deployment descriptors of a small jar, as the container reads them from its
 * deployment files: departments and their employees, and notes with a generated key.
 */
public class SampleJar {
    /**
     * JNDI name of the data source that every descriptor names; ContainerExample also binds it and
     * looks it up.
     */
    public static final String DATA_SOURCE = "jdbc/SampleDS";

    public static List descriptors(String jarName, String pmProperties) {
        // The settings are wrapped in one pm-properties root so that several elements parse as a
        // single element, which every bean shares.
        Element properties = CmpContainer.parse("<pm-properties>" + pmProperties + "</pm-properties>");
        // Insertion order is kept, so the returned list is Dept, Emp, Note. Each descriptor also
        // holds this map.
        Map beans = new LinkedHashMap();
        EntityDescriptor dept = bean(beans, jarName, properties, "Dept", DeptBean.class, Integer.class, "id",
            new String[] { "id", "name", "budget", "floors", "founded", "locale" });
        dept.localHomeInterfaceClass = DeptBean.LocalHome.class;
        dept.localInterfaceClass = DeptBean.Local.class;
        dept.homeInterfaceClass = DeptBean.Home.class;
        dept.remoteInterfaceClass = DeptBean.Remote.class;
        dept.homeName = "DeptHome";
        finder(dept, "findByName", "SELECT OBJECT(d) FROM Dept d WHERE d.name = ?1", "java.lang.String");
        finder(dept, "findByBudgetAbove", "SELECT OBJECT(d) FROM Dept d WHERE d.budget > ?1 AND d.name IS NOT NULL", "double");
        // Only this finder is marked as a remote query; it matches findByNameLike on the remote
        // Home.
        finder(dept, "findByNameLike", "SELECT OBJECT(d) FROM Dept d WHERE d.name LIKE ?1", "java.lang.String").remoteQuery = true;

        EntityDescriptor emp = bean(beans, jarName, properties, "Emp", EmpBean.class, EmpBean.Key.class, null,
            new String[] { "deptNo", "empNo", "name" });
        emp.localHomeInterfaceClass = EmpBean.LocalHome.class;
        emp.localInterfaceClass = EmpBean.Local.class;
        finder(emp, "findByDeptNo", "SELECT OBJECT(e) FROM Emp e WHERE e.deptNo = ?1", "int");
        // Added from both sides, so each descriptor holds the relationship with itself as source:
        // employees is the many end on Dept and dept is the one end on Emp.
        relate(dept, "employees", true, emp, "dept", false);
        relate(emp, "dept", false, dept, "employees", true);

        EntityDescriptor note = bean(beans, jarName, properties, "Note", NoteBean.class, Object.class, null, new String[] { "comment" });
        note.localHomeInterfaceClass = NoteBean.LocalHome.class;
        note.localInterfaceClass = NoteBean.Local.class;
        // A null parameter type gives the finder an empty parameter list.
        finder(note, "findAll", "SELECT OBJECT(n) FROM Note n", null);
        return new ArrayList(beans.values());
    }

    /**
     * The descriptors of a jar deployed again from the mapping XML its first deployment saved,
     * where the deployer marked one bean read-only (none when null).
     */
    public static List redeployed(String jarName, String pmProperties, String savedMapping, String readOnlyBean) throws IOException {
        Path saved = Paths.get(savedMapping);
        // Every read-only flag is first reset to false, so a bean made read-only by an earlier run
        // does not stay read-only.
        String xml = new String(Files.readAllBytes(saved), "UTF-8").replace("read-only=\"true\"", "read-only=\"false\"");
        if (readOnlyBean != null) {
            // Matches only when read-only directly follows the bean's class attribute, as in
            // class="example.DeptBean" read-only="false".
            String descriptor = "<descriptor class=\"example." + readOnlyBean + "Bean\" read-only=";
            xml = xml.replace(descriptor + "\"false\"", descriptor + "\"true\"");
        }
        // The edited XML overwrites the saved file, because the new descriptors are pointed at
        // that same path.
        Files.write(saved, xml.getBytes("UTF-8"));
        // Fresh descriptors are built just as for the first deployment, then each is set to deploy
        // from the saved mapping.
        List beans = descriptors(jarName, pmProperties);
        for (Iterator i = beans.iterator(); i.hasNext();) {
            ((EntityDescriptor)i.next()).deployedDescriptor = savedMapping;
        }
        return beans;
    }

    public static EntityDescriptor bean(Map beans, String jarName, Element properties, String name, Class beanClass, Class keyClass,
                                        String keyField, String[] cmpFields) {
        EntityDescriptor desc = new EntityDescriptor();
        desc.beanName = name;
        desc.abstractSchemaName = name;
        desc.applicationName = "sample";
        desc.jarName = jarName;
        desc.beanClass = beanClass;
        // For Dept this gives example.DeptBean_Concrete.
        desc.concreteBeanClassName = beanClass.getName() + "_Concrete";
        desc.primaryKeyClass = keyClass;
        desc.primaryKeyFieldName = keyField;
        desc.cmpFields = Arrays.asList(cmpFields);
        desc.finderDescriptors = new ArrayList();
        desc.relationshipDescriptors = new ArrayList();
        desc.dataSourceName = DATA_SOURCE;
        desc.pmProperties = properties;
        desc.localHomeName = name + "LocalHome";
        desc.entityDescriptors = beans;
        desc.deploymentClassLoader = SampleJar.class.getClassLoader();
        // A second bean with the same name replaces the first in the map.
        beans.put(name, desc);
        return desc;
    }

    public static FinderDescriptor finder(EntityDescriptor desc, String name, String ejbql, String paramType) {
        FinderDescriptor finder = new FinderDescriptor();
        finder.methodName = name;
        finder.ejbqlString = ejbql;
        // Arrays.asList gives a fixed-size one-element list; the null case gets an empty ArrayList
        // instead.
        finder.methodParams = paramType == null ? new ArrayList() : Arrays.asList(new String[] { paramType });
        desc.finderDescriptors.add(finder);
        return finder;
    }

    /** A bidirectional relationship, seen from the source bean. */
    public static void relate(EntityDescriptor source, String sourceField, boolean sourceMany, EntityDescriptor target, String targetField, boolean targetMany) {
        RelationshipDescriptor relationship = new RelationshipDescriptor();
        relationship.sourceRole = role(source, sourceField, sourceMany);
        relationship.targetRole = role(target, targetField, targetMany);
        relationship.bidirectional = true;
        // Only the source descriptor records the relationship, so a bidirectional pair must be
        // added once from each side, as descriptors does.
        source.relationshipDescriptors.add(relationship);
    }

    private static RelationshipRoleDescriptor role(EntityDescriptor desc, String cmrField, boolean many) {
        RelationshipRoleDescriptor role = new RelationshipRoleDescriptor();
        role.beanName = desc.beanName;
        role.cmrFieldName = cmrField;
        role.many = many;
        return role;
    }
}
