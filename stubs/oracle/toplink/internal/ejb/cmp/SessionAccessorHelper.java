// Stand-in for the persistence framework's interface through which bean code reaches its persistence manager.
package oracle.toplink.internal.ejb.cmp;

import javax.ejb.EntityContext;

public interface SessionAccessorHelper {
    PersistenceManagerBase getPersistenceManager(EntityContext ctx);
}
