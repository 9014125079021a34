// Stand-in for the persistence framework's public unit of work interface.
package oracle.toplink.sessions;

public interface UnitOfWork extends Session {
    void commit();
    void release();
}
