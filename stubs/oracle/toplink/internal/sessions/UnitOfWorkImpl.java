// Stand-in for the persistence framework's unit of work: registered working copies written in one database transaction.
package oracle.toplink.internal.sessions;

import oracle.toplink.sessions.UnitOfWork;

public class UnitOfWorkImpl extends AbstractSession implements UnitOfWork {
    protected AbstractSession parent;
    protected ObjectTracker objectTracker;
    protected boolean shouldNewObjectsBeCached;

    public AbstractSession getParent() { return parent; }
    public ObjectTracker getObjectTracker() { return objectTracker; }
    public void setObjectTracker(ObjectTracker tracker) { this.objectTracker = tracker; }
    public void setShouldNewObjectsBeCached(boolean cached) { this.shouldNewObjectsBeCached = cached; }

    public Object registerNewObject(Object object) {
        throw new UnsupportedOperationException();
    }

    public void deleteObject(Object object) {
        throw new UnsupportedOperationException();
    }

    public void commit() {
        throw new UnsupportedOperationException();
    }

    public void release() {
        throw new UnsupportedOperationException();
    }
}
