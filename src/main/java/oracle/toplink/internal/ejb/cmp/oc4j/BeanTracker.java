package oracle.toplink.internal.ejb.cmp.oc4j;

import java.util.Iterator;
import java.util.Set;

import oracle.toplink.internal.ejb.cmp.TopLinkCmpEntity;
import oracle.toplink.internal.helper.TopLinkIdentityHashSet;
import oracle.toplink.internal.sessions.ObjectTracker;
import oracle.toplink.internal.sessions.UnitOfWorkImpl;
import oracle.toplink.sessions.UnitOfWork;

/**
 * <b>INTERNAL</b>:
 * This class is responsible for tracking the allocated beans from the container for
 * box-carring during the acquisition of an in-memory transaction.
 *
 *
 *<p>
 *<b>Responsibilities</b>:
 *<ul>
 *<li>
 * Track the allocated beans from the container for box-carring
 * during the acquisition of an in-memory transaction.
 * Release the Beans when the transaction is finished.
 * <li>
 * There will be one tracker per active unit of work.
 * </ul>
 *
 * <p><b>Underlying Design Choices</b>:
 *<ul>
 *<li>
 * An identity hash set is used to track the objects during the transaction.
 *</ul>
 */
public class BeanTracker
        implements ObjectTracker {

    /** Beans allocated from the container during the unit of work */
    private Set allocatedBeans;
    protected Oc4jEJBFactory factory;

    /**
     * Registers this tracker on the unit of work as its last step, after both fields are set. The
     * cast means the unit of work must be a UnitOfWorkImpl; any other implementation fails with a
     * ClassCastException.
     */
    public BeanTracker(UnitOfWork UOW, Oc4jEJBFactory newFactory) {
        // Identity set: beans are told apart by reference rather than equals(), so the same
        // instance added twice is released only once.
        this.allocatedBeans = new TopLinkIdentityHashSet();
        factory = newFactory;
        ((UnitOfWorkImpl)UOW).setObjectTracker(this);
    }

    public void trackBean(TopLinkCmpEntity allocatedBean) {
        getAllocatedBeans().add(allocatedBean);
    }

    public void releaseAllocatedObjects() {
        releaseAllocatedBeans();
    }

    /**
    * Internal Method. Releases every tracked bean and forgets them.
    */
    protected void releaseAllocatedBeans() {
        Iterator beansIterator = getAllocatedBeans().iterator();
        while (beansIterator.hasNext()) {
            TopLinkCmpEntity bean = (TopLinkCmpEntity)beansIterator.next();
            releaseAllocatedBeanToContainer(bean);
        }
        // The set is cleared only after every bean has been released. A second call then releases
        // nothing. If releaseTopLink() throws, the set is not cleared and the remaining beans stay
        // tracked.
        getAllocatedBeans().clear();
    }

    private void releaseAllocatedBeanToContainer(TopLinkCmpEntity bean) {
        bean.releaseTopLink();
    }

    private Set getAllocatedBeans() {
        return allocatedBeans;
    }
}
