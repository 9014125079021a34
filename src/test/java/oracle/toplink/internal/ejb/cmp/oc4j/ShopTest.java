/*
 * Defines three abstract CMP beans inline, Customer, Student and Course, assembles them into a jar
 * with SampleJar, and deploys them through the container. Each test gets a new jar name, which is
 * also its session name, so each test has its own session. deploy registers the descriptors, the
 * ejbSelect queries and each relation from both sides. Given a saved mapping, it sets that mapping
 * on every descriptor before deploying. redeploy undeploys and deploys again from that mapping, so
 * the tests that follow it read their beans from the stored rows. The tests cover home methods
 * built on ejbSelect, a decimal field surviving a redeploy, one-to-one reassignment and
 * many-to-many relation-table rows.
 */
package oracle.toplink.internal.ejb.cmp.oc4j;

import static org.junit.Assert.*;

import com.evermind.server.ejb.CmpContainer;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import example.AbstractEntity;
import example.SampleJar;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

import oracle.toplink.mappings.ManyToManyMapping;

import org.junit.Before;
import org.junit.Test;

/** A jar of customers (ejbSelect methods, a decimal balance), students and courses (one-to-one, many-to-many), deployed and called through the container. */
public class ShopTest {
    /**
     * Customer has the cmp fields id, name, visits and balance. Its ejbSelect methods are abstract
     * and run the queries that deploy registers under their names.
     */
    public abstract static class CustomerBean extends AbstractEntity {
        public abstract String getId();
        public abstract void setId(String id);
        public abstract String getName();
        public abstract void setName(String name);
        public abstract long getVisits();
        public abstract void setVisits(long visits);
        public abstract BigDecimal getBalance();
        public abstract void setBalance(BigDecimal balance);
        public abstract Collection ejbSelectFrequent(long minVisits) throws FinderException;
        public abstract Local ejbSelectByName(String name) throws FinderException;

        /**
         * As in any CMP ejbCreate, it returns null and the key is taken from the id field.
         */
        public String ejbCreate(String id, String name, long visits, BigDecimal balance) throws CreateException {
            setId(id);
            setName(name);
            setVisits(visits);
            setBalance(balance);
            return null;
        }

        public void ejbPostCreate(String id, String name, long visits, BigDecimal balance) {
        }

        /**
         * By the EJB naming rule, the home method countFrequent is served by this ejbHome method.
         * It counts the customers the select returns.
         */
        public int ejbHomeCountFrequent(long minVisits) throws FinderException {
            return ejbSelectFrequent(minVisits).size();
        }

        /**
         * ejbSelectByName returns a single bean. When no name matches it throws
         * ObjectNotFoundException, as homeMethodsRunTheBeansSelects checks.
         */
        public Object ejbHomeCodeOf(String name) throws FinderException {
            return ejbSelectByName(name).getPrimaryKey();
        }

        public interface Local extends EJBLocalObject {
            BigDecimal getBalance();
        }

        public interface LocalHome extends EJBLocalHome {
            Local create(String id, String name, long visits, BigDecimal balance) throws CreateException;
            Local findByPrimaryKey(String id) throws FinderException;
            int countFrequent(long minVisits) throws FinderException;
            Object codeOf(String name) throws FinderException;
        }
    }

    /**
     * Student is related one-to-one to Course through repOf, many-to-many to Course through
     * courses, and many-to-many to itself through mentors and mentees.
     */
    public abstract static class StudentBean extends AbstractEntity {
        public abstract String getId();
        public abstract void setId(String id);
        public abstract CourseBean.Local getRepOf();
        public abstract void setRepOf(CourseBean.Local course);
        public abstract Collection getCourses();
        public abstract Collection getMentors();
        public abstract void setMentors(Collection mentors);
        public abstract Collection getMentees();
        public abstract void setMentees(Collection mentees);
        public abstract void setCourses(Collection courses);

        public String ejbCreate(String id) throws CreateException {
            setId(id);
            return null;
        }

        public void ejbPostCreate(String id) {
        }

        public interface Local extends EJBLocalObject {
            CourseBean.Local getRepOf();
            void setRepOf(CourseBean.Local course);
            Collection getCourses();
            Collection getMentors();
            Collection getMentees();
            void setCourses(Collection courses);
        }

        public interface LocalHome extends EJBLocalHome {
            Local create(String id) throws CreateException;
            Local findByPrimaryKey(String id) throws FinderException;
        }
    }

    /**
     * Course is the other side of Student's repOf (rep) and courses (students) relations.
     */
    public abstract static class CourseBean extends AbstractEntity {
        public abstract String getId();
        public abstract void setId(String id);
        public abstract StudentBean.Local getRep();
        public abstract void setRep(StudentBean.Local student);
        public abstract Collection getStudents();
        public abstract void setStudents(Collection students);

        public String ejbCreate(String id) throws CreateException {
            setId(id);
            return null;
        }

        public void ejbPostCreate(String id) {
        }

        public interface Local extends EJBLocalObject {
            StudentBean.Local getRep();
            Collection getStudents();
            void setStudents(Collection students);
        }

        public interface LocalHome extends EJBLocalHome {
            Local create(String id) throws CreateException;
            Local findByPrimaryKey(String id) throws FinderException;
        }
    }

    /**
     * Static, so it keeps counting across test instances, and each deployment gets a new jar name:
     * shop1, shop2 and so on.
     */
    private static int jars;
    private CmpContainer container;

    /** The shop jar under a database of its own, deployed anew or again from the mapping saved before. */
    static CmpContainer deploy(String jarName, String savedMapping) {
        // A LinkedHashMap keeps the descriptors in the order they are added, Customer, Student,
        // Course, which is the order they are deployed.
        Map beans = new LinkedHashMap();
        // The session name equals the jar name, and every bean of the jar shares these pm
        // properties.
        EntityDescriptor customer = SampleJar.bean(beans, jarName, CmpContainer.parse("<pm-properties><session-name>" + jarName + "</session-name>"
            + DeploymentTest.HSQL + "</pm-properties>"), "Customer", CustomerBean.class, String.class, "id", new String[] { "id", "name", "visits", "balance" });
        customer.localHomeInterfaceClass = CustomerBean.LocalHome.class;
        customer.localInterfaceClass = CustomerBean.Local.class;
        // ?1 is bound to the select method's single parameter, whose type is given by name.
        SampleJar.finder(customer, "ejbSelectFrequent", "SELECT OBJECT(c) FROM Customer c WHERE c.visits >= ?1", "long");
        SampleJar.finder(customer, "ejbSelectByName", "SELECT OBJECT(c) FROM Customer c WHERE c.name = ?1", "java.lang.String");
        // Student and Course take Customer's jar name and pm properties, so all three beans share
        // one session.
        EntityDescriptor student = bean(beans, customer, "Student", StudentBean.class, StudentBean.Local.class, StudentBean.LocalHome.class);
        EntityDescriptor course = bean(beans, customer, "Course", CourseBean.class, CourseBean.Local.class, CourseBean.LocalHome.class);
        // Each relation is registered once from each side, so every pair of cmr fields appears
        // twice.
        SampleJar.relate(student, "repOf", false, course, "rep", false);
        SampleJar.relate(course, "rep", false, student, "repOf", false);
        SampleJar.relate(student, "courses", true, course, "students", true);
        // The self-relation is likewise registered from both of its fields.
        SampleJar.relate(student, "mentors", true, student, "mentees", true);
        SampleJar.relate(student, "mentees", true, student, "mentors", true);
        SampleJar.relate(course, "students", true, student, "courses", true);
        // The loop condition tests savedMapping first, so with null no descriptor is touched and
        // the jar is deployed anew.
        for (Iterator i = beans.values().iterator(); savedMapping != null && i.hasNext();) {
            ((EntityDescriptor)i.next()).deployedDescriptor = savedMapping;
        }
        CmpContainer container = new CmpContainer();
        container.bindDataSource(SampleJar.DATA_SOURCE, jarName);
        container.deploy(new java.util.ArrayList(beans.values()));
        return container;
    }

    /** A bean of the jar with a String key, its only cmp field. */
    private static EntityDescriptor bean(Map beans, EntityDescriptor other, String name, Class beanClass, Class local, Class localHome) {
        EntityDescriptor desc = SampleJar.bean(beans, other.getJarName(), (org.w3c.dom.Element)other.pmProperties, name, beanClass, String.class, "id", new String[] { "id" });
        desc.localInterfaceClass = local;
        desc.localHomeInterfaceClass = localHome;
        return desc;
    }

    /** The jar undeployed and deployed again from its saved mapping, so its beans are read from their rows. */
    private CmpContainer redeploy() {
        container.undeploy();
        // The jar name and saved mapping are read from the old container after undeploy. The field
        // is then replaced, so callers must fetch the homes again.
        return container = deploy(container.getDescriptor("Customer").getJarName(), container.getDescriptor("Customer").getDeployedDescriptor());
    }

    @Before
    public void deploy() {
        // The prefix increment makes the first jar "shop1".
        container = deploy("shop" + (++jars), null);
    }

    @Test
    public void homeMethodsRunTheBeansSelects() throws Exception {
        CustomerBean.LocalHome customers = (CustomerBean.LocalHome)container.getHome("Customer", true);
        customers.create("C1", "Ann", 12, BigDecimal.ONE);
        customers.create("C2", "Bob", 3, BigDecimal.ONE);
        customers.create("C3", "Cy", 20, BigDecimal.ONE);
        container.getTransactionManager().begin();
        // Customers with at least 10 visits are Ann (12) and Cy (20), so the count is 2.
        assertEquals(2, customers.countFrequent(10));
        assertEquals("C2", customers.codeOf("Bob"));
        container.getTransactionManager().commit();
        // No customer has 50 visits, so the select returns an empty collection and the count is 0,
        // outside a transaction.
        assertEquals(0, customers.countFrequent(50));
        try {
            customers.codeOf("Nobody");
            fail();
        } catch (ObjectNotFoundException expected) {
        }
    }

    @Test
    public void decimalFieldsKeepTheirFractionInTheirRow() throws Exception {
        ((CustomerBean.LocalHome)container.getHome("Customer", true)).create("C1", "Ann", 1, new BigDecimal("120.50"));
        // After redeploying, the balance is read from the row instead of from the bean created
        // before.
        redeploy();
        BigDecimal balance = ((CustomerBean.LocalHome)container.getHome("Customer", true)).findByPrimaryKey("C1").getBalance();
        // compareTo ignores scale, whereas BigDecimal.equals would treat 120.50 and 120.5 as
        // different.
        assertEquals(0, new BigDecimal("120.50").compareTo(balance));
    }

    @Test
    public void aOneToOnePartnerTakenByAnotherBeanLeavesItsOldPartnerEmpty() throws Exception {
        StudentBean.LocalHome students = (StudentBean.LocalHome)container.getHome("Student", true);
        CourseBean.Local math = ((CourseBean.LocalHome)container.getHome("Course", true)).create("math");
        StudentBean.Local ann = students.create("ann");
        StudentBean.Local bob = students.create("bob");
        container.getTransactionManager().begin();
        students.findByPrimaryKey("ann").setRepOf(math);
        container.getTransactionManager().commit();
        container.getTransactionManager().begin();
        // Bob taking math as his repOf clears Ann's repOf, because the relation is one-to-one.
        students.findByPrimaryKey("bob").setRepOf(math);
        container.getTransactionManager().commit();
        assertNull(ann.getRepOf());
        assertEquals("bob", math.getRep().getPrimaryKey());
        // The cleared and the new partner both persist in the rows, as the checks after redeploy
        // show.
        redeploy();
        assertNull(((StudentBean.LocalHome)container.getHome("Student", true)).findByPrimaryKey("ann").getRepOf());
        assertEquals("math", ((StudentBean.LocalHome)container.getHome("Student", true)).findByPrimaryKey("bob").getRepOf().getPrimaryKey());
    }

    @Test
    public void manyToManyRelationshipsAreKeptInTheirRelationTable() throws Exception {
        StudentBean.LocalHome students = (StudentBean.LocalHome)container.getHome("Student", true);
        CourseBean.LocalHome courses = (CourseBean.LocalHome)container.getHome("Course", true);
        CourseBean.Local math = courses.create("math");
        CourseBean.Local art = courses.create("art");
        StudentBean.Local ann = students.create("ann");
        students.create("bob");
        container.getTransactionManager().begin();
        // Ann takes math and art, and Bob takes math. Then art's students are set to Bob alone, so
        // Ann loses art. That leaves the rows ann-math, bob-math and bob-art.
        students.findByPrimaryKey("ann").setCourses(java.util.Arrays.asList(new Object[] { math, art }));
        students.findByPrimaryKey("bob").getCourses().add(math);
        // A bean related to itself: its relation table's two columns are named from the two cmr fields.
        students.findByPrimaryKey("ann").getMentors().add(students.findByPrimaryKey("bob"));
        container.getTransactionManager().commit();
        container.getTransactionManager().begin();
        courses.findByPrimaryKey("art").setStudents(java.util.Collections.singleton(students.findByPrimaryKey("bob")));
        container.getTransactionManager().commit();
        // Those three pairs are the relation table's three rows.
        assertEquals(3, DeploymentTest.count("SELECT COUNT(*) FROM TL_COURSE_STUDENT"));

        redeploy();
        students = (StudentBean.LocalHome)container.getHome("Student", true);
        courses = (CourseBean.LocalHome)container.getHome("Course", true);
        // keys gives the sorted primary keys as a string.
        assertEquals("[math]", keys(students.findByPrimaryKey("ann").getCourses()));
        assertEquals("[art, math]", keys(students.findByPrimaryKey("bob").getCourses()));
        assertEquals("[ann, bob]", keys(courses.findByPrimaryKey("math").getStudents()));
        assertEquals("[bob]", keys(courses.findByPrimaryKey("art").getStudents()));
        // Ann added Bob as her mentor, so after redeploy Bob's mentees are Ann.
        assertEquals("[ann]", keys(students.findByPrimaryKey("bob").getMentees()));
        // The side generated second reads the relation table and leaves its rows to the other.
        assertTrue(((ManyToManyMapping)((Oc4jPersistenceManager)container.getPersistenceManager("Course")).getDescriptor()
            .getMappingForAttributeName("students")).isReadOnly());
        // Removing Ann deletes her relation rows, leaving only Bob's two courses.
        students.findByPrimaryKey("ann").remove();
        assertEquals(2, DeploymentTest.count("SELECT COUNT(*) FROM TL_COURSE_STUDENT WHERE STUDENT_ID = 'bob'"));
        assertEquals(2, DeploymentTest.count("SELECT COUNT(*) FROM TL_COURSE_STUDENT"));
    }

    /**
     * Sorting the keys in a TreeSet makes the string independent of the collection's order, e.g.
     * "[art, math]".
     */
    private static String keys(Collection views) {
        return new java.util.TreeSet(RuntimeTest.keys(views)).toString();
    }
}
