// Stand-in for the persistence framework's interface of a generated CMP bean class: the members the persistence manager calls.
package oracle.toplink.internal.ejb.cmp;

import javax.ejb.EntityContext;
import javax.transaction.Transaction;

public interface TopLinkCmpEntity extends Cloneable {
    void releaseTopLink();
    PersistenceManagerBase getPersistenceManagerTopLink();
    void setPersistenceManagerTopLink(PersistenceManagerBase pm);
    void setIsOriginalTopLink(boolean isOriginal);
    boolean isDeleted();
    void setIsDeleted(boolean isDeleted);
    Object getPrimaryKeyTopLink();
    void setPrimaryKeyTopLink(Object pk);
    Transaction getAssociatedTransactionTopLink();
    void setAssociatedTransactionTopLink(Transaction transaction);
    EntityContext getEntityContextTopLink();
    void setEntityContextTopLink(EntityContext context);
    void clearFieldsForPoolingTopLink();
    boolean getCanBeReusedTopLink();
    void setCanBeReusedTopLink(boolean canBeReused);
    void setIsWorkingCopyCloneTopLink(boolean isWorkingCopyClone);
    void initFieldsForCreateTopLink();
    Object __buildWorkingCloneTopLink();
    Object clone();
}
