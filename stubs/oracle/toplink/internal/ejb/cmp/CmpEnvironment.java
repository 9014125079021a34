// Stand-in for the persistence framework's CMP environment: the one in force, the transaction manager, the accessor helper.
package oracle.toplink.internal.ejb.cmp;

import javax.transaction.TransactionManager;

public abstract class CmpEnvironment {
    /** The Java type of the generated key of a bean whose key class is Object. */
    public static final Class UNKNOWN_PK_CLASS_FIELD_TYPE = java.math.BigDecimal.class;
    private static CmpEnvironment env;

    public static CmpEnvironment getEnv() {
        return env;
    }

    public static void setEnv(CmpEnvironment environment) {
        env = environment;
    }

    public abstract TransactionManager getTransactionManager();

    public abstract SessionAccessorHelper getSessionAccessorHelper();
}
