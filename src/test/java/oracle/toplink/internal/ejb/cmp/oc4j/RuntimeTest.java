/*
 * Tests the entity beans' calls as the container runs them, and checks the rows each call leaves
 * in the database. @Before deploys a fresh container on HSQL and keeps its transaction manager and
 * the Dept and Emp local homes. Tests begin, commit and roll back transactions through that
 * manager. SQL counts show when each create, business call, remove and relationship change reaches
 * the tables. The keys helper turns collections of client views into their primary keys and is
 * used by ShopTest too.
 */
package oracle.toplink.internal.ejb.cmp.oc4j;

import static org.junit.Assert.*;
import static oracle.toplink.internal.ejb.cmp.oc4j.DeploymentTest.count;

import com.evermind.server.ejb.CmpContainer;
import com.oracle.server.ejb.persistence.container.WrapperObject;

import example.DeptBean;
import example.EmpBean;
import example.NoteBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.ObjectNotFoundException;
import javax.transaction.TransactionManager;

import org.junit.Before;
import org.junit.Test;

/** The beans' calls as the container makes them, checked against the rows in the database. */
public class RuntimeTest {
    /**
     * Set again before every test by deploy, so no state carries over between tests.
     */
    private CmpContainer container;
    private TransactionManager transactions;
    private DeptBean.LocalHome depts;
    private EmpBean.LocalHome emps;

    @Before
    public void deploy() {
        container = DeploymentTest.deploy(DeploymentTest.HSQL);
        transactions = container.getTransactionManager();
        depts = (DeptBean.LocalHome)container.getHome("Dept", true);
        emps = (EmpBean.LocalHome)container.getHome("Emp", true);
    }

    /**
     * The condition is pasted after WHERE unchanged, so it must be valid SQL on TL_DEPT's columns.
     */
    private static int rows(String condition) throws Exception {
        return count("SELECT COUNT(*) FROM TL_DEPT WHERE " + condition);
    }

    /**
     * Keys come back in the iteration order of views. Every element must be a WrapperObject, or
     * the cast fails.
     */
    static Collection keys(Collection views) {
        Collection keys = new ArrayList();
        for (Iterator i = views.iterator(); i.hasNext();) {
            keys.add(((WrapperObject)i.next()).getPrimaryKey());
        }
        return keys;
    }

    @Test
    public void createWritesAtOnceOutsideATransactionAndAtCommitInside() throws Exception {
        DeptBean.Local research = depts.create(Integer.valueOf(1), "Research", 10);
        assertEquals(Integer.valueOf(1), research.getPrimaryKey());
        // Outside a transaction the create is written at once.
        assertEquals(1, rows("ID = 1 AND NAME = 'Research' AND BUDGET = 10"));

        transactions.begin();
        depts.create(Integer.valueOf(2), "Sales", 20);
        emps.create(2, 7, "Ada");
        // Inside a transaction the new row is not yet visible; it appears only at commit.
        assertEquals(0, rows("ID = 2"));
        transactions.commit();
        assertEquals(1, rows("ID = 2"));
        // The employee created in the same transaction is written at commit too, with its
        // department number 2 and employee number 7.
        assertEquals(1, count("SELECT COUNT(*) FROM TL_EMP WHERE DEPTNO = 2 AND EMPNO = 7"));

        transactions.begin();
        depts.create(Integer.valueOf(3), "Lost", 30);
        // Rolling back drops the pending create, so no row with ID 3 is written.
        transactions.rollback();
        assertEquals(0, rows("ID = 3"));

        NoteBean.LocalHome notes = (NoteBean.LocalHome)container.getHome("Note", true);
        // Notes are created without a key; the first gets 1 and the second gets 2 as BigDecimal
        // values.
        assertEquals(new java.math.BigDecimal(1), notes.create("one").getPrimaryKey());
        assertEquals(new java.math.BigDecimal(2), notes.create("two").getPrimaryKey());
        assertEquals("two", notes.findByPrimaryKey(new java.math.BigDecimal(2)).getComment());
        assertEquals(2, notes.findAll().size());
    }

    @Test
    public void createRefusesAnExistingOrNullKey() throws Exception {
        depts.create(Integer.valueOf(1), "Research", 10);
        try {
            // A duplicate key is refused outside a transaction against the stored row.
            depts.create(Integer.valueOf(1), "Again", 1);
            fail();
        } catch (DuplicateKeyException expected) {
        }
        transactions.begin();
        depts.create(Integer.valueOf(2), "Sales", 20);
        try {
            // Inside a transaction the duplicate is detected against the create not yet committed.
            depts.create(Integer.valueOf(2), "Again", 1);
            fail();
        } catch (DuplicateKeyException expected) {
        }
        transactions.commit();
        try {
            // A null key is refused with a CreateException before anything is written.
            depts.create(null, "Nobody", 1);
            fail();
        } catch (CreateException expected) {
            assertEquals("Cannot create bean [Dept] with a null primary key", expected.getMessage());
        }
        // The condition "1 = 1" counts all rows: only keys 1 and 2 exist, so neither refused
        // create left a row.
        assertEquals(2, rows("1 = 1"));
    }

    @Test
    public void findersGiveClientViewsOfTheMatchingRows() throws Exception {
        depts.create(Integer.valueOf(1), "Research", 10);
        depts.create(Integer.valueOf(2), "Sales", 20);
        depts.create(Integer.valueOf(3), "Support", 30);
        assertEquals("Sales", depts.findByPrimaryKey(Integer.valueOf(2)).getName());
        assertEquals(Integer.valueOf(3), depts.findByName("Support").getPrimaryKey());
        // Budgets above 15 are 20 and 30, giving keys 2 and 3. Both sides are compared as sets,
        // because the finder's order is not fixed.
        assertEquals(new java.util.HashSet(java.util.Arrays.asList(new Integer[] { 2, 3 })), new java.util.HashSet(keys(depts.findByBudgetAbove(15))));
        // The remote home (false) returns an Enumeration of remote views, not a Collection.
        Enumeration remote = ((DeptBean.Home)container.getHome("Dept", false)).findByNameLike("S%");
        Collection names = new ArrayList();
        while (remote.hasMoreElements()) {
            names.add(((DeptBean.Remote)remote.nextElement()).getName());
        }
        assertEquals(2, names.size());
        assertTrue(names.contains("Support") && names.contains("Sales"));
        try {
            // Both a missing primary key and a single-object finder with no match throw
            // ObjectNotFoundException.
            depts.findByPrimaryKey(Integer.valueOf(9));
            fail();
        } catch (ObjectNotFoundException expected) {
        }
        try {
            depts.findByName("Nobody");
            fail();
        } catch (ObjectNotFoundException expected) {
        }
    }

    @Test
    public void businessCallsWriteOnlyInsideATransaction() throws Exception {
        DeptBean.Local research = depts.create(Integer.valueOf(1), "Research", 10);
        // Outside a transaction the raise is not written, so the row keeps budget 10.
        research.raise(5);
        assertEquals(1, rows("BUDGET = 10"));

        transactions.begin();
        DeptBean.Local inTransaction = depts.findByPrimaryKey(Integer.valueOf(1));
        inTransaction.raise(5);
        // Within one transaction the wrapper keeps using the same bean instance across calls.
        Object bean = ((WrapperObject)inTransaction).getCachedBean();
        inTransaction.raise(5);
        assertSame(bean, ((WrapperObject)inTransaction).getCachedBean());
        assertEquals(1, rows("BUDGET = 10"));
        transactions.commit();
        // The two raises of 5 inside the transaction reach the row only at commit: 10 + 5 + 5 =
        // 20.
        assertEquals(1, rows("BUDGET = 20"));
        // The beans the transaction allocated went back to the container's pool, cleared.
        assertTrue(container.getDescriptor("Dept").pool.contains(bean));
        assertNull(((DeptBean)bean).getName());
    }

    @Test
    public void callsInANewContainerTransactionAreWrittenWhenItEnds() throws Exception {
        // With transactionRequired, each call runs in a container transaction of its own and is
        // written when that call returns. So the raise of 5 shows at once as budget 15.
        container.transactionRequired = true;
        DeptBean.Local research = depts.create(Integer.valueOf(1), "Research", 10);
        research.raise(5);
        assertEquals(1, rows("BUDGET = 15"));
        assertEquals(15, depts.findByPrimaryKey(Integer.valueOf(1)).getBudget(), 0);
        research.remove();
        assertEquals(0, rows("ID = 1"));
        // Every container transaction ended with its call, so none is left open.
        assertNull(transactions.getTransaction());
    }

    @Test
    public void homeCallsAreServedByABeanThatGoesBackToThePool() throws Exception {
        depts.create(Integer.valueOf(1), "Research", 10);
        // The pool size is taken before the home call; the same size afterwards shows that the
        // bean used for the call was returned.
        int pooled = container.getDescriptor("Dept").pool.size();
        assertEquals("Departments greet you", depts.greeting("you"));
        assertEquals(pooled, container.getDescriptor("Dept").pool.size());
    }

    @Test
    public void removeDeletesTheRowAndTheWrapperIsRefusedAfterwards() throws Exception {
        DeptBean.Local research = depts.create(Integer.valueOf(1), "Research", 10);
        DeptBean.Local sales = depts.create(Integer.valueOf(2), "Sales", 20);
        research.remove();
        assertEquals(0, rows("ID = 1"));
        // The removed wrapper is marked deleted, and later calls on it throw
        // NoSuchObjectLocalException.
        assertTrue(((WrapperObject)research).isMarkDeleted());
        try {
            research.getName();
            fail();
        } catch (NoSuchObjectLocalException expected) {
        }
        EmpBean.Local ada = emps.create(2, 7, "Ada");
        try {
            // A removed bean is refused as a cmr parameter, and the message names the setter.
            ada.setDept(research);
            fail();
        } catch (EJBException expected) {
            assertEquals("Parameter of [setDept] is a removed bean", expected.getMessage());
        }

        transactions.begin();
        // Inside a transaction the remove deletes the row only at commit.
        depts.findByPrimaryKey(Integer.valueOf(2)).remove();
        assertEquals(1, rows("ID = 2"));
        transactions.commit();
        assertEquals(0, rows("ID = 2"));
    }

    @Test
    public void relationshipsAreKeptInTheForeignKeyAndReadBack() throws Exception {
        depts.create(Integer.valueOf(1), "Research", 10);
        emps.create(1, 7, "Ada");
        emps.create(1, 8, "Bob");
        transactions.begin();
        DeptBean.Local research = depts.findByPrimaryKey(Integer.valueOf(1));
        // The relationship is stored in TL_EMP's DEPT_FK column.
        emps.findByPrimaryKey(new EmpBean.Key(1, 7)).setDept(research);
        emps.findByPrimaryKey(new EmpBean.Key(1, 8)).setDept(research);
        transactions.commit();
        assertEquals(2, count("SELECT COUNT(*) FROM TL_EMP WHERE DEPT_FK = 1"));
        transactions.begin();
        assertEquals(2, depts.findByPrimaryKey(Integer.valueOf(1)).getEmployees().size());
        assertEquals("Research", emps.findByPrimaryKey(new EmpBean.Key(1, 7)).getDept().getName());
        transactions.commit();

        DeptBean.Local sales = depts.create(Integer.valueOf(2), "Sales", 20);
        transactions.begin();
        // Setting Sales' employees to the finder's result moves both employees, rewriting each
        // one's DEPT_FK to 2.
        depts.findByPrimaryKey(Integer.valueOf(2)).setEmployees(emps.findByDeptNo(1));
        transactions.commit();
        assertEquals(2, count("SELECT COUNT(*) FROM TL_EMP WHERE DEPT_FK = 2"));
        // List equality checks order too: employee 7 before employee 8.
        assertEquals(java.util.Arrays.asList(new Object[] { new EmpBean.Key(1, 7), new EmpBean.Key(1, 8) }), keys(sales.getEmployees()));
        // The employees left their old department.
        assertEquals(0, research.getEmployees().size());
    }

    @Test
    public void cmrCollectionsChangeTheRelationshipUntilTheTransactionEnds() throws Exception {
        depts.create(Integer.valueOf(1), "Research", 10);
        depts.create(Integer.valueOf(2), "Sales", 20);
        EmpBean.Local ada = emps.create(1, 7, "Ada");
        EmpBean.Local bob = emps.create(1, 8, "Bob");
        transactions.begin();
        Collection research = depts.findByPrimaryKey(Integer.valueOf(1)).getEmployees();
        // add returns true for each employee not yet in the collection.
        assertTrue(research.add(ada) && research.add(bob));
        // Another view of an employee already present is not added again, so add returns false.
        assertFalse(research.add(emps.findByPrimaryKey(new EmpBean.Key(1, 7))));
        depts.findByPrimaryKey(Integer.valueOf(2)).getEmployees().add(bob);
        // Adding Bob to Sales took him out of Research's collection, which still holds only
        // employee 7.
        assertEquals(java.util.Collections.singletonList(new EmpBean.Key(1, 7)), keys(research));
        transactions.commit();
        assertEquals(1, count("SELECT COUNT(*) FROM TL_EMP WHERE DEPT_FK = 1 AND EMPNO = 7"));
        assertEquals(1, count("SELECT COUNT(*) FROM TL_EMP WHERE DEPT_FK = 2 AND EMPNO = 8"));

        transactions.begin();
        Iterator employees = depts.findByPrimaryKey(Integer.valueOf(1)).getEmployees().iterator();
        // Removing through the iterator takes the first employee out of Research, and Bob is
        // removed from Sales directly, so at commit both DEPT_FK columns are null.
        employees.next();
        employees.remove();
        assertTrue(depts.findByPrimaryKey(Integer.valueOf(2)).getEmployees().remove(emps.findByPrimaryKey(new EmpBean.Key(1, 8))));
        transactions.commit();
        assertEquals(2, count("SELECT COUNT(*) FROM TL_EMP WHERE DEPT_FK IS NULL"));

        // Ada is removed outside any transaction, so adding her afterwards is refused with the
        // setEmployees message.
        ada.remove();
        transactions.begin();
        try {
            depts.findByPrimaryKey(Integer.valueOf(1)).getEmployees().add(ada);
            fail();
        } catch (EJBException expected) {
            assertEquals("Parameter of [setEmployees] is a removed bean", expected.getMessage());
        }
        // Rolled back to end the transaction left open by the refused add.
        transactions.rollback();
    }

    @Test
    public void removedBeansLeaveTheirRelationships() throws Exception {
        depts.create(Integer.valueOf(1), "Research", 10);
        transactions.begin();
        DeptBean.Local research = depts.findByPrimaryKey(Integer.valueOf(1));
        emps.create(1, 7, "Ada").setDept(research);
        emps.create(1, 8, "Bob").setDept(research);
        transactions.commit();
        // Removing employee 7 takes it out of Research's employees without any transaction.
        emps.findByPrimaryKey(new EmpBean.Key(1, 7)).remove();
        assertEquals(java.util.Collections.singletonList(new EmpBean.Key(1, 8)), keys(research.getEmployees()));
        // Removing the department sets Bob's DEPT_FK to null instead of deleting his row.
        research.remove();
        assertEquals(1, count("SELECT COUNT(*) FROM TL_EMP WHERE DEPT_FK IS NULL"));
        assertNull(emps.findByPrimaryKey(new EmpBean.Key(1, 8)).getDept());
    }

    @Test
    public void beanCodeReachesItsSessionThroughItsContext() throws Exception {
        // getModuleName is bean code that returns the jar name it reads through its context.
        assertEquals(container.getDescriptor("Dept").getJarName(), depts.create(Integer.valueOf(1), "Research", 10).getModuleName());
    }
}
