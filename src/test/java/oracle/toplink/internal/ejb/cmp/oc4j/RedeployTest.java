/*
 * Tests that a jar of Dept, Emp and Note beans, deployed with data, can be shut down or undeployed
 * and then deployed again from the mapping its first deployment saved. deployWithData creates one
 * row of each bean. redeploy then builds a new container from the Dept descriptor's saved mapping,
 * mapped onto the existing tables, with at most one bean marked read-only. Each test reaches the
 * old rows only through the new container's homes. The tests check that shutdown logs the session
 * out, that key generation carries on, that read-only beans are served from the cache or from
 * per-session clones, and that every change to a read-only bean is refused with its own message.
 */
package oracle.toplink.internal.ejb.cmp.oc4j;

import static org.junit.Assert.*;

import com.evermind.server.ejb.CmpContainer;
import com.oracle.server.ejb.persistence.container.WrapperObject;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import example.DeptBean;
import example.EmpBean;
import example.NoteBean;
import example.SampleJar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.ejb.EJBException;

import oracle.toplink.internal.sessions.DatabaseSessionImpl;

import org.junit.Test;

/** A jar shut down and deployed again from its saved mapping, where the deployer may mark beans read-only. */
public class RedeployTest {
    /** Deploys the jar again from the mapping its first deployment saved, with the named bean read-only. */
    static CmpContainer redeploy(CmpContainer first, String readOnlyBean) throws Exception {
        EntityDescriptor dept = first.getDescriptor("Dept");
        // The session is named after the jar without its ".jar" suffix, so a jar "x.jar" gives
        // session "x".
        String session = dept.getJarName().replace(".jar", "");
        // UseExisting maps onto the tables the first deployment made, so the rows created before
        // are found again. readOnlyBean is passed on unchanged; the first test passes null to
        // redeploy with no read-only bean.
        return DeploymentTest.deploy(SampleJar.redeployed(dept.getJarName(), "<session-name>" + session + "</session-name>" + DeploymentTest.HSQL
            + "<default-mapping db-table-gen='UseExisting'/>", dept.getDeployedDescriptor(), readOnlyBean));
    }

    /** The sample jar deployed, with a department, its employee and a note created. */
    static CmpContainer deployWithData() throws Exception {
        // Deployed on the HSQL database properties that the other tests use.
        CmpContainer first = DeploymentTest.deploy(DeploymentTest.HSQL);
        ((DeptBean.LocalHome)first.getHome("Dept", true)).create(Integer.valueOf(1), "Research", 10);
        ((EmpBean.LocalHome)first.getHome("Emp", true)).create(1, 7, "Ada");
        ((NoteBean.LocalHome)first.getHome("Note", true)).create("one");
        // The container is returned still deployed; each caller shuts it down or undeploys it
        // before redeploying.
        return first;
    }

    @Test
    public void shutdownLogsOutAndTheSavedMappingServesTheBeansAgain() throws Exception {
        CmpContainer first = deployWithData();
        DatabaseSessionImpl session = DeploymentTest.session(first);
        // Shutting down Dept's persistence manager disconnects the session taken just before, as
        // the next assertion checks.
        first.getPersistenceManager("Dept").shutdown(0);
        assertFalse(session.isConnected());

        CmpContainer again = redeploy(first, null);
        assertEquals("Research", ((DeptBean.LocalHome)again.getHome("Dept", true)).findByPrimaryKey(Integer.valueOf(1)).getName());
        // The first note got key 1 before the shutdown, so key 2 shows the sequence carries on
        // from the stored rows instead of starting again.
        assertEquals(new java.math.BigDecimal(2), ((NoteBean.LocalHome)again.getHome("Note", true)).create("two").getPrimaryKey());
    }

    @Test
    public void readOnlyBeansAreServedFromTheCacheOrTheSessionsClone() throws Exception {
        CmpContainer first = deployWithData();
        // Undeploying before redeploying leaves the jar free to be deployed again under the same
        // name.
        first.undeploy();
        CmpContainer again = redeploy(first, "Dept");
        DeptBean.Local research = ((DeptBean.LocalHome)again.getHome("Dept", true)).findByPrimaryKey(Integer.valueOf(1));
        assertEquals(Integer.valueOf(1), research.getPrimaryKey());
        assertEquals("Research", research.getName());
        DatabaseSessionImpl session = DeploymentTest.session(again);
        Object cached = ((WrapperObject)research).getCachedBean();
        // The identity map is keyed by a one-element list holding the primary key, and a read-only
        // find hands out exactly the object held there.
        assertSame(session.getIdentityMap(((Oc4jPersistenceManager)again.getPersistenceManager("Dept")).getDescriptor())
            .get(Collections.singletonList(Integer.valueOf(1))), cached);
        research.getBudget();
        // Serving from the cache has not made any read-only clone yet, so the session has no clone
        // property.
        assertNull(session.getProperty(Oc4jPersistenceManager.READ_ONLY_CLONES));

        // A client view made from the key alone is served by one clone per session and key.
        assertEquals(10, ((DeptBean.Local)again.newWrapper(again.getDescriptor("Dept"), Integer.valueOf(1), true)).getBudget(), 0);
        // A second wrapper for the same key reuses the clone made for the first one.
        assertEquals("Research", ((DeptBean.Local)again.newWrapper(again.getDescriptor("Dept"), Integer.valueOf(1), true)).getName());
        // The property maps bean name to a map from primary key to clone.
        Map clones = (Map)((Map)session.getProperty(Oc4jPersistenceManager.READ_ONLY_CLONES)).get("Dept");
        assertEquals(1, clones.size());
        // The clone is a separate object from the identity map's cached bean.
        assertNotSame(cached, clones.get(Integer.valueOf(1)));
    }

    @Test
    public void readOnlyBeansRefuseChanges() throws Exception {
        CmpContainer first = deployWithData();
        first.undeploy();
        CmpContainer again = redeploy(first, "Dept");
        DeptBean.LocalHome depts = (DeptBean.LocalHome)again.getHome("Dept", true);
        DeptBean.Local research = depts.findByPrimaryKey(Integer.valueOf(1));
        EmpBean.Local ada = ((EmpBean.LocalHome)again.getHome("Emp", true)).findByPrimaryKey(new EmpBean.Key(1, 7));
        // Each message belongs to the switch case with the same index, and the last two cases
        // share one message.
        String[] messages = {
            "Cannot create read-only bean [Dept]", "Cannot remove read-only bean [Dept]", "[setBudget] cannot update read-only bean [Dept]",
            "[setEmployees] cannot modify relationship [employees] of read-only bean [Dept]", "[setDept] of bean [Emp] cannot set read-only bean [Dept]",
            "[setEmployees] cannot modify relationship [employees] of read-only bean [Dept]" };
        // Each case must throw an EJBException with exactly its message; fail is reached only if
        // the case completes normally.
        for (int i = 0; i < messages.length; i++) {
            try {
                switch (i) {
                case 0: depts.create(Integer.valueOf(2), "Sales", 20); break;
                case 1: research.remove(); break;
                case 2: research.raise(1); break;
                case 3: research.setEmployees(new ArrayList()); break;
                case 4: ada.setDept(research); break;
                default:
                    // Only this case runs inside a transaction. The add to the cmr collection is
                    // refused with the setEmployees message.
                    again.getTransactionManager().begin();
                    depts.findByPrimaryKey(Integer.valueOf(1)).getEmployees().add(ada);
                }
                fail(messages[i]);
            } catch (EJBException expected) {
                assertEquals(messages[i], expected.getMessage());
            }
        }
        // The transaction begun in the last case is still open because the add threw, so it is
        // rolled back here.
        again.getTransactionManager().rollback();
        // The budget is still 10, so the refused raise changed nothing in the row.
        assertEquals(1, DeploymentTest.count("SELECT COUNT(*) FROM TL_DEPT WHERE BUDGET = 10"));

        again.undeploy();
        // Redeployed from the second container with Emp read-only instead, so Dept can be changed
        // again.
        again = redeploy(again, "Emp");
        ada = ((EmpBean.LocalHome)again.getHome("Emp", true)).findByPrimaryKey(new EmpBean.Key(1, 7));
        try {
            ((DeptBean.LocalHome)again.getHome("Dept", true)).findByPrimaryKey(Integer.valueOf(1)).setEmployees(Collections.singleton(ada));
            fail();
        } catch (EJBException expected) {
            // The writable Dept is refused because the relationship would change the read-only
            // Emp, and the message names both beans.
            assertEquals("[setEmployees] cannot modify relationship [employees] of bean [Dept] to read-only bean [Emp]", expected.getMessage());
        }
    }
}
