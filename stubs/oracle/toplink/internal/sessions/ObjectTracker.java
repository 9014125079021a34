// Stand-in for the persistence framework's tracker of objects allocated during a unit of work.
package oracle.toplink.internal.sessions;

public interface ObjectTracker {
    void releaseAllocatedObjects();
}
