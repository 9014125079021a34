/*
 * Runs the sample jar end to end in a CmpContainer. It binds the data source, deploys the
 * descriptors from SampleJar, and prints the mapping XML, the generated classes, the session
 * settings and the database tables. It then drives the beans through their homes, with and without
 * transactions, and reads row counts straight over JDBC. refused runs calls that are expected to
 * fail and prints each exception. The jar is then undeployed and deployed again into a new
 * container from the mapping XML the first deployment saved, with Dept marked read-only, and the
 * same kinds of change are tried against it.
 */
package example;

import com.evermind.security.SecuritySensitive;
import com.evermind.server.ejb.CmpContainer;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import oracle.toplink.internal.ejb.cmp.oc4j.Oc4jPersistenceManager;
import oracle.toplink.internal.sessions.DatabaseSessionImpl;
import oracle.toplink.remotecommand.RemoteCommandManager;

/**
 * Plays the container for the sample jar: deploys it through the persistence manager, then makes
 * the beans' calls and prints what each gives back.
 */
public class ContainerExample {
    public static void main(String[] args) throws Exception {
        CmpContainer container = new CmpContainer();
        // Binds the data source under the JNDI name every descriptor carries, the same name the
        // JDBC checks below look up.
        container.bindDataSource(SampleJar.DATA_SOURCE, "sample");
        SecuritySensitive.global().register("oc4jadmin", "welcome1");
        // Session name and database platform are shared by both deployments; only the table
        // generation mode and the cache coordination setting differ between them.
        String settings = "<session-name>sample</session-name><db-platform-class>oracle.toplink.platform.database.HSQLPlatform</db-platform-class>";
        // The first deployment drops and recreates the tables. The list keeps the order Dept, Emp,
        // Note, and the redeploy relies on this when it takes the first entry's saved mapping.
        List beans = SampleJar.descriptors("sample.jar", settings + "<default-mapping db-table-gen='DropAndCreate'/>"
            + "<cache-coordination mode='asynchronous' server-url='ormi://localhost:23791/sample'/>");
        container.deploy(beans);
        System.out.println("== Mapping XML written by getPMDescriptorContents\n" + container.getMappingXml());
        System.out.println("== Generated concrete classes");
        for (Iterator i = beans.iterator(); i.hasNext();) {
            EntityDescriptor desc = (EntityDescriptor)i.next();
            // SampleJar names each concrete class after its bean class with a _Concrete suffix,
            // such as example.DeptBean_Concrete.
            System.out.println(desc.getBeanName() + ": " + desc.getConcreteBeanClass().getName() + " extends " + desc.getConcreteBeanClass().getSuperclass().getName());
        }

        // The first call that needs the session deploys the jar: login and tables.
        DatabaseSessionImpl session = (DatabaseSessionImpl)((Oc4jPersistenceManager)container.getPersistenceManager("Dept")).getSession();
        System.out.println("\n== Session");
        System.out.println("login platform: " + session.getLogin().getPlatform().getClass().getName());
        System.out.println("read connector: " + session.getReadLogin().getConnector().getClass().getName());
        // The cast fails with a ClassCastException unless the session's command manager is a
        // RemoteCommandManager.
        RemoteCommandManager commands = (RemoteCommandManager)session.getCommandManager();
        System.out.println("cache coordination: " + commands.getUrl() + ", asynchronous " + commands.shouldPropagateAsynchronously()
            + ", user " + commands.getTransportManager().getUserName() + ", password " + commands.getTransportManager().getPassword());
        System.out.println("\n== Tables in the database");
        DataSource dataSource = (DataSource)new InitialContext().lookup(SampleJar.DATA_SOURCE);
        try (Connection connection = dataSource.getConnection()) {
            // Lists every table in the PUBLIC schema, and for each one reads its columns through a
            // second metadata query on the same connection.
            ResultSet tables = connection.getMetaData().getTables(null, "PUBLIC", "%", new String[] { "TABLE" });
            while (tables.next()) {
                StringBuffer columns = new StringBuffer();
                ResultSet rs = connection.getMetaData().getColumns(null, "PUBLIC", tables.getString("TABLE_NAME"), "%");
                while (rs.next()) {
                    // The separator goes before every column but the first, so two columns print
                    // as A INTEGER, B VARCHAR.
                    columns.append(columns.length() == 0 ? "" : ", ").append(rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME"));
                }
                System.out.println(tables.getString("TABLE_NAME") + " (" + columns + ")");
            }
        }
    
        TransactionManager transactions = container.getTransactionManager();
        // The boolean picks the view: true here gives the local home and false further on gives
        // the remote Home, as the casts require.
        DeptBean.LocalHome depts = (DeptBean.LocalHome)container.getHome("Dept", true);
        EmpBean.LocalHome emps = (EmpBean.LocalHome)container.getHome("Emp", true);
        NoteBean.LocalHome notes = (NoteBean.LocalHome)container.getHome("Note", true);

        System.out.println("\n== Create");
        // Created with no transaction open; the row count shows whether the insert has already
        // reached the table.
        DeptBean.Local research = depts.create(Integer.valueOf(10), "Research", 1000);
        System.out.println("outside a transaction: " + research.getPrimaryKey() + " " + research.getName() + ", rows " + count(dataSource, "TL_DEPT"));
        // The counts taken before and after the commit show when the inserts inside the
        // transaction are written.
        transactions.begin();
        DeptBean.Local sales = depts.create(Integer.valueOf(20), "Sales", 500);
        // Prints as key 10/1 through EmpBean.Key.toString. The 10 is only a key field; the
        // department relationship is set later.
        EmpBean.Local ada = emps.create(10, 1, "Ada");
        // Note keys are generated, so create passes only the comment.
        NoteBean.Local note = notes.create("first note");
        NoteBean.Local second = notes.create("second note");
        System.out.println("inside a transaction: " + sales.getPrimaryKey() + ", " + ada.getPrimaryKey() + ", note keys " + note.getPrimaryKey() + " and " + second.getPrimaryKey()
            + ", rows before commit " + count(dataSource, "TL_DEPT"));
        transactions.commit();
        System.out.println("rows after commit " + count(dataSource, "TL_DEPT"));

        System.out.println("\n== Find");
        System.out.println("by key: " + depts.findByPrimaryKey(Integer.valueOf(20)).getName());
        System.out.println("by name: " + depts.findByName("Research").getPrimaryKey());
        // With Research at 1000 and Sales at 500, only Research passes the budget > 600 test.
        System.out.println("budget above 600: " + depts.findByBudgetAbove(600));
        // The remote finder returns an Enumeration of Remote objects. Both Research and Sales
        // contain an e, so both match %e%.
        Enumeration like = ((DeptBean.Home)container.getHome("Dept", false)).findByNameLike("%e%");
        while (like.hasMoreElements()) {
            System.out.println("remote, name like %e%: " + ((DeptBean.Remote)like.nextElement()).getName());
        }
        System.out.println("notes: " + notes.findAll() + ", locale " + research.getLocale());

        System.out.println("\n== Business calls");
        research.raise(1);
        System.out.println("outside a transaction the change is not written: " + depts.findByPrimaryKey(Integer.valueOf(10)).getBudget());
        transactions.begin();
        // Sales goes from 500 to 750 inside the transaction.
        depts.findByPrimaryKey(Integer.valueOf(20)).raise(250);
        transactions.commit();
        System.out.println("inside a transaction it is: " + depts.findByPrimaryKey(Integer.valueOf(20)).getBudget());
        // The home method greeting runs ejbHomeGreeting, so this prints Departments greet the
        // example.
        System.out.println("home call: " + depts.greeting("the example"));
        System.out.println("the session, reached from a bean: module " + research.getModuleName());

        System.out.println("\n== Relationships");
        transactions.begin();
        // Sets Ada's department to Sales through the one-valued end of the relationship; Bob is
        // created with no department.
        emps.findByPrimaryKey(new EmpBean.Key(10, 1)).setDept(depts.findByPrimaryKey(Integer.valueOf(20)));
        EmpBean.Local bob = emps.create(10, 2, "Bob");
        transactions.commit();
        transactions.begin();
        // Both ends are read back in one transaction: Ada's department and Sales's employee
        // collection.
        System.out.println("one-to-one read back: Ada works in " + emps.findByPrimaryKey(new EmpBean.Key(10, 1)).getDept().getName()
            + ", Sales lists " + depts.findByPrimaryKey(Integer.valueOf(20)).getEmployees());
        transactions.commit();
        transactions.begin();
        // Sets the many-valued end on Research to a list holding only Bob, then counts TL_EMP rows
        // whose DEPT_FK is 10.
        depts.findByPrimaryKey(Integer.valueOf(10)).setEmployees(Arrays.asList(new Object[] { bob }));
        transactions.commit();
        System.out.println("Research given Bob: " + research.getEmployees() + ", rows with DEPT_FK 10: " + count(dataSource, "TL_EMP WHERE DEPT_FK = 10"));

        System.out.println("\n== Remove");
        research.remove();
        System.out.println("removed " + research + ", rows " + count(dataSource, "TL_DEPT") + ", employees left pointing at it "
            + count(dataSource, "TL_EMP WHERE DEPT_FK = 10"));
        // Each call must throw: key 20 already exists, and key 10 was just removed, so finding it,
        // calling it and passing it to setDept are all expected to fail.
        refused("create with an existing key", () -> depts.create(Integer.valueOf(20), "Sales again", 1));
        refused("find the removed bean", () -> depts.findByPrimaryKey(Integer.valueOf(10)));
        refused("call the removed bean", () -> research.getName());
        refused("pass the removed bean", () -> bob.setDept(research));

        // The deployer marks Dept read-only in the saved mapping, and the jar deploys again from it.
        container.undeploy();
        System.out.println("\n== Deployed again from the saved mapping, Dept read-only");
        // session is the reference taken from the first deployment, so this reports whether
        // undeploy logged it out.
        System.out.println("logged in after undeploy: " + session.isConnected());
        container = new CmpContainer();
        // Keeps the existing tables and deploys from the mapping file path of the first
        // descriptor, Dept; redeployed rewrites that file so that only Dept is read-only.
        container.deploy(SampleJar.redeployed("sample.jar", settings + "<default-mapping db-table-gen='UseExisting'/>",
            ((EntityDescriptor)beans.get(0)).getDeployedDescriptor(), "Dept"));
        DeptBean.LocalHome readOnlyDepts = (DeptBean.LocalHome)container.getHome("Dept", true);
        EmpBean.LocalHome readOnlyEmps = (EmpBean.LocalHome)container.getHome("Emp", true);
        // Sales, key 20, was written by the first deployment and survives because the tables are
        // reused, not recreated.
        DeptBean.Local readOnly = readOnlyDepts.findByPrimaryKey(Integer.valueOf(20));
        System.out.println("served from before: " + readOnly + " " + readOnly.getName() + " " + readOnly.getBudget() + ", employees " + readOnly.getEmployees()
            + ", notes " + ((NoteBean.LocalHome)container.getHome("Note", true)).findAll());
        // The create, the remove, a field change, a relationship change and use as Bob's
        // department (key 10/2) are all tried on the read-only Dept.
        refused("create a read-only bean", () -> readOnlyDepts.create(Integer.valueOf(30), "New", 1));
        refused("remove it", () -> readOnly.remove());
        refused("change a field", () -> readOnly.raise(1));
        refused("change its employees", () -> readOnly.setEmployees(new ArrayList()));
        refused("set it as a department", () -> readOnlyEmps.findByPrimaryKey(new EmpBean.Key(10, 2)).setDept(readOnly));
        container.undeploy();
    }

    /**
     * Lets the lambdas throw checked exceptions such as CreateException and FinderException, which
     * Runnable does not allow.
     */
    interface Call {
        void run() throws Exception;
    }

    /** Makes a call that must fail, and prints what it failed with. */
    private static void refused(String label, Call call) {
        // Only an Exception counts as a refusal: an Error still propagates, and a call that
        // returns normally prints not refused.
        try {
            call.run();
            System.out.println(label + ": not refused");
        } catch (Exception expected) {
            System.out.println(label + ": " + expected);
        }
    }

    private static int count(DataSource dataSource, String table) throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            // table is spliced into the SQL as given, so callers can append a WHERE clause, as in
            // TL_EMP WHERE DEPT_FK = 10.
            ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
            // COUNT(*) without GROUP BY yields exactly one row, so a single next() reaches it.
            rows.next();
            return rows.getInt(1);
        }
    }
}
