package oracle.toplink.internal.ejb.cmp.oc4j;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.TransactionManager;

import oracle.toplink.internal.ejb.cmp.CmpEnvironment;
import oracle.toplink.internal.ejb.cmp.SessionAccessorHelper;

/**
 * The CMP environment inside the OC4J container: the container's transaction manager is
 * found in JNDI, and bean code reaches its persistence manager through an
 * Oc4jSessionAccessorHelper.
 */
public class Oc4jCmpEnvironment extends CmpEnvironment {
    /** JNDI name under which the container binds its transaction manager. */
    public static final String TRANSACTION_MANAGER_NAME = "java:comp/TransactionManager";

    /**
     * Makes an Oc4jCmpEnvironment the one in force, unless one already is.
     */
    public static synchronized void initializeDefault() {
        if (!(getEnv() instanceof Oc4jCmpEnvironment)) {
            setEnv(new Oc4jCmpEnvironment());
        }
    }

    /**
     * A failed lookup surfaces as an EJBException naming the JNDI name.
     */
    public TransactionManager getTransactionManager() {
        try {
            return (TransactionManager)new InitialContext().lookup(TRANSACTION_MANAGER_NAME);
        } catch (NamingException exception) {
            throw new EJBException("No transaction manager bound under " + TRANSACTION_MANAGER_NAME, exception);
        }
    }

    public SessionAccessorHelper getSessionAccessorHelper() {
        return new Oc4jSessionAccessorHelper();
    }
}
