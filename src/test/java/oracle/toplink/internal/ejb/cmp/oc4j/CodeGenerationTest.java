/*
 * Tests the concrete bean classes that deploying through a CmpContainer produces. For EJB 2.0
 * beans the concrete class is a generated subclass of the abstract bean that also implements
 * CmpEntityBean and TopLinkEntity. For an EJB 1.1 bean the generated source overrides
 * setEntityContext but does not redeclare the bean's public cmp fields. Each test builds the
 * concrete class reflectively and checks that its generated copy, clone and pool-clearing methods
 * act on the bean's own fields.
 */
package oracle.toplink.internal.ejb.cmp.oc4j;

import static org.junit.Assert.*;

import com.evermind.server.ejb.CmpContainer;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;
import com.oracle.server.ejb.persistence.pm.CmpEntityBean;

import example.DeptBean;
import example.SampleJar;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

import oracle.toplink.internal.descriptors.TopLinkEntity;
import oracle.toplink.internal.ejb.cmp.TopLinkCmpEntity;

import org.junit.Test;

/** The concrete bean classes the container's generateBeanSubclass call writes, compiled and loaded. */
public class CodeGenerationTest {
    /** An EJB 1.1 bean: public cmp fields, no abstract accessors. */
    public static class AccountBean implements EntityBean {
        /**
         * These are the cmp fields the second test names in its descriptor; the generated class
         * must leave them declared only here.
         */
        public String id;
        public double balance;
        /**
         * Holds the context the generated class reports while this method runs. Seeing the passed
         * context here shows that the override stored it before calling this method.
         */
        public EntityContext seenInSetEntityContext;

        public void setEntityContext(EntityContext context) throws RemoteException {
            // The cast works only when this code runs inside the generated subclass, which
            // implements TopLinkCmpEntity. On a plain AccountBean it would throw
            // ClassCastException.
            seenInSetEntityContext = ((TopLinkCmpEntity)this).getEntityContextTopLink();
        }

        public void unsetEntityContext() {}
        public void ejbRemove() {}
        public void ejbActivate() {}
        public void ejbPassivate() {}
        public void ejbLoad() {}
        public void ejbStore() {}
    }

    public interface Account extends EJBObject {
    }

    public interface AccountHome extends EJBHome {
        /**
         * The parameter type matches the String key class that the second test gives the Account
         * descriptor.
         */
        Account findByPrimaryKey(String id);
    }

    /**
     * Every method of this context returns null; the tests compare it only by identity.
     */
    static final EntityContext CONTEXT = (EntityContext)Proxy.newProxyInstance(CodeGenerationTest.class.getClassLoader(),
        new Class[] { EntityContext.class }, (proxy, method, args) -> null);

    @Test
    public void ejb20BeansGetConcreteClassesThatKeepCopyAndClearTheirFields() throws Exception {
        List descriptors = SampleJar.descriptors("codegen.jar", "<session-name>codegen</session-name>");
        CmpContainer container = new CmpContainer();
        container.deploy(descriptors);
        // The first sample descriptor is Dept, so its concrete class is named after DeptBean with
        // a _Concrete suffix.
        Class concrete = ((EntityDescriptor)descriptors.get(0)).getConcreteBeanClass();
        assertEquals("example.DeptBean_Concrete", concrete.getName());
        assertEquals(DeptBean.class, concrete.getSuperclass());
        assertTrue(CmpEntityBean.class.isAssignableFrom(concrete) && TopLinkEntity.class.isAssignableFrom(concrete));
        // The third sample bean's concrete class gets a public tl_unknown_pk field.
        assertNotNull(((EntityDescriptor)descriptors.get(2)).getConcreteBeanClass().getField("tl_unknown_pk"));

        DeptBean bean = (DeptBean)concrete.getDeclaredConstructor().newInstance();
        TopLinkCmpEntity entity = (TopLinkCmpEntity)bean;
        // Links the bean to the persistence manager that deployment created for Dept, as it would
        // be for a deployed instance.
        entity.setPersistenceManagerTopLink((Oc4jPersistenceManager)container.getPersistenceManager("Dept"));
        bean.setName("Research");
        bean.setBudget(12.5);
        bean.setEntityContext(CONTEXT);
        assertSame(CONTEXT, entity.getEntityContextTopLink());
        assertFalse(((CmpEntityBean)bean).oc4j_isReadOnly());

        DeptBean copy = (DeptBean)concrete.getDeclaredConstructor().newInstance();
        // copyAttributesTopLink is reached by name with an Object parameter and copies the cmp
        // values from bean into copy.
        concrete.getMethod("copyAttributesTopLink", Object.class).invoke(bean, copy);
        assertEquals("Research", copy.getName());
        assertEquals(12.5, copy.getBudget(), 0);
        assertEquals("Research", ((DeptBean)entity.clone()).getName());

        // Clearing for pooling resets the fields to Java defaults: null for the name and 0 for the
        // budget. It also drops any associated transaction.
        entity.clearFieldsForPoolingTopLink();
        assertNull(bean.getName());
        assertEquals(0, bean.getBudget(), 0);
        assertNull(entity.getAssociatedTransactionTopLink());
    }

    @Test
    public void ejb11BeanKeepsItsFieldsAndItsSetEntityContextExceptions() throws Exception {
        // The LinkedHashMap keeps insertion order, so the list that is deployed follows the order
        // in which the beans were added.
        Map beans = new LinkedHashMap();
        EntityDescriptor account = SampleJar.bean(beans, "accounts.jar", CmpContainer.parse("<p><session-name>accounts</session-name></p>"),
            "Account", AccountBean.class, String.class, "id", new String[] { "id", "balance" });
        // Switches the descriptor to EJB 1.1 with remote home and remote interfaces only; a null
        // localHomeName means there is no local home.
        account.ejb20 = false;
        account.homeInterfaceClass = AccountHome.class;
        account.remoteInterfaceClass = Account.class;
        account.localHomeName = null;
        account.homeName = "AccountHome";
        CmpContainer container = new CmpContainer();
        container.deploy(new java.util.ArrayList(beans.values()));
        // The container keeps the generated source under each bean name.
        String source = (String)container.getSources().get("Account");
        // The generated override keeps the RemoteException clause of the bean's own
        // setEntityContext.
        assertTrue(source, source.contains("public void setEntityContext(javax.ejb.EntityContext ctx) throws java.rmi.RemoteException {"));
        assertFalse(source, source.contains("public double balance;"));

        AccountBean bean = (AccountBean)account.getConcreteBeanClass().getDeclaredConstructor().newInstance();
        bean.setEntityContext(CONTEXT);
        assertSame(CONTEXT, bean.seenInSetEntityContext);
        // A value set directly on the bean's public field must be reset to 0 by the generated
        // clearing method.
        bean.balance = 3;
        ((TopLinkCmpEntity)bean).clearFieldsForPoolingTopLink();
        assertEquals(0, bean.balance, 0);
    }
}
