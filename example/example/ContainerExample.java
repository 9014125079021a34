package example;

import com.evermind.security.SecuritySensitive;
import com.evermind.server.ejb.CmpContainer;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import java.sql.Connection;
import java.sql.ResultSet;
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
        container.bindDataSource(SampleJar.DATA_SOURCE, "sample");
        SecuritySensitive.global().register("oc4jadmin", "welcome1");
        List beans = SampleJar.descriptors("sample.jar", "<session-name>sample</session-name>"
            + "<db-platform-class>oracle.toplink.platform.database.HSQLPlatform</db-platform-class>"
            + "<default-mapping db-table-gen='DropAndCreate'/>"
            + "<cache-coordination mode='asynchronous' server-url='ormi://localhost:23791/sample'/>");
        container.deploy(beans);
        System.out.println("== Mapping XML written by getPMDescriptorContents\n" + container.getMappingXml());
        System.out.println("== Generated concrete classes");
        for (Iterator i = beans.iterator(); i.hasNext();) {
            EntityDescriptor desc = (EntityDescriptor)i.next();
            System.out.println(desc.getBeanName() + ": " + desc.getConcreteBeanClass().getName() + " extends " + desc.getConcreteBeanClass().getSuperclass().getName());
        }

        // The first call that needs the session deploys the jar: login and tables.
        DatabaseSessionImpl session = (DatabaseSessionImpl)((Oc4jPersistenceManager)container.getPersistenceManager("Dept")).getSession();
        System.out.println("\n== Session");
        System.out.println("login platform: " + session.getLogin().getPlatform().getClass().getName());
        System.out.println("read connector: " + session.getReadLogin().getConnector().getClass().getName());
        RemoteCommandManager commands = (RemoteCommandManager)session.getCommandManager();
        System.out.println("cache coordination: " + commands.getUrl() + ", asynchronous " + commands.shouldPropagateAsynchronously()
            + ", user " + commands.getTransportManager().getUserName() + ", password " + commands.getTransportManager().getPassword());
        System.out.println("\n== Tables in the database");
        DataSource dataSource = (DataSource)new InitialContext().lookup(SampleJar.DATA_SOURCE);
        try (Connection connection = dataSource.getConnection()) {
            ResultSet tables = connection.getMetaData().getTables(null, "PUBLIC", "%", new String[] { "TABLE" });
            while (tables.next()) {
                StringBuffer columns = new StringBuffer();
                ResultSet rs = connection.getMetaData().getColumns(null, "PUBLIC", tables.getString("TABLE_NAME"), "%");
                while (rs.next()) {
                    columns.append(columns.length() == 0 ? "" : ", ").append(rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME"));
                }
                System.out.println(tables.getString("TABLE_NAME") + " (" + columns + ")");
            }
        }
    
        TransactionManager transactions = container.getTransactionManager();
        DeptBean.LocalHome depts = (DeptBean.LocalHome)container.getHome("Dept", true);
        EmpBean.LocalHome emps = (EmpBean.LocalHome)container.getHome("Emp", true);
        NoteBean.LocalHome notes = (NoteBean.LocalHome)container.getHome("Note", true);

        System.out.println("\n== Create");
        DeptBean.Local research = depts.create(Integer.valueOf(10), "Research", 1000);
        System.out.println("outside a transaction: " + research.getPrimaryKey() + " " + research.getName() + ", rows " + count(dataSource, "TL_DEPT"));
        transactions.begin();
        DeptBean.Local sales = depts.create(Integer.valueOf(20), "Sales", 500);
        EmpBean.Local ada = emps.create(10, 1, "Ada");
        NoteBean.Local note = notes.create("first note");
        System.out.println("inside a transaction: " + sales.getPrimaryKey() + ", " + ada.getPrimaryKey() + ", note key " + note.getPrimaryKey()
            + ", rows before commit " + count(dataSource, "TL_DEPT"));
        transactions.commit();
        System.out.println("rows after commit " + count(dataSource, "TL_DEPT"));

        System.out.println("\n== Find");
        System.out.println("by key: " + depts.findByPrimaryKey(Integer.valueOf(20)).getName());
        System.out.println("by name: " + depts.findByName("Research").getPrimaryKey());
        System.out.println("budget above 600: " + depts.findByBudgetAbove(600));
        Enumeration like = ((DeptBean.Home)container.getHome("Dept", false)).findByNameLike("%e%");
        while (like.hasMoreElements()) {
            System.out.println("remote, name like %e%: " + ((DeptBean.Remote)like.nextElement()).getName());
        }
        System.out.println("notes: " + notes.findAll() + ", locale " + research.getLocale());

        System.out.println("\n== Business calls");
        research.raise(1);
        System.out.println("outside a transaction the change is not written: " + depts.findByPrimaryKey(Integer.valueOf(10)).getBudget());
        transactions.begin();
        DeptBean.Local salesInTx = depts.findByPrimaryKey(Integer.valueOf(20));
        salesInTx.raise(250);
        emps.findByPrimaryKey(new EmpBean.Key(10, 1)).setDept(salesInTx);
        transactions.commit();
        transactions.begin();
        System.out.println("inside a transaction it is: " + depts.findByPrimaryKey(Integer.valueOf(20)).getBudget()
            + ", employees " + depts.findByPrimaryKey(Integer.valueOf(20)).getEmployees());
        transactions.commit();
        System.out.println("home call: " + depts.greeting("the example"));

        System.out.println("\n== Remove");
        research.remove();
        System.out.println("removed " + research + ", rows " + count(dataSource, "TL_DEPT"));
        try {
            depts.create(Integer.valueOf(20), "Sales again", 1);
        } catch (Exception expected) {
            System.out.println("create with an existing key: " + expected);
        }
        try {
            depts.findByPrimaryKey(Integer.valueOf(10));
        } catch (Exception expected) {
            System.out.println("find the removed bean: " + expected);
        }
        try {
            research.getName();
        } catch (Exception expected) {
            System.out.println("call the removed bean: " + expected);
        }
        container.undeploy();
    }

    private static int count(DataSource dataSource, String table) throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
            rows.next();
            return rows.getInt(1);
        }
    }
}
