// Stand-in for the persistence framework's copy policy: how a descriptor's objects are cloned.
package oracle.toplink.descriptors.copying;

import java.util.Vector;

import oracle.toplink.queryframework.ObjectBuildingQuery;
import oracle.toplink.sessions.Record;
import oracle.toplink.sessions.Session;
import oracle.toplink.sessions.UnitOfWork;

/**
 * Abstract only: each subclass decides how plain clones and working-copy clones are built.
 */
public abstract class AbstractCopyPolicy {
    public abstract Object buildClone(Object domainObject, Session session);

    public abstract Object buildWorkingCopyClone(Object domainObject, Session session);

    public abstract Object buildWorkingCopyCloneFromRow(Record row, ObjectBuildingQuery query, Vector primaryKey, UnitOfWork uow);

    public abstract Object buildWorkingCopyCloneFromPrimaryKeyObject(Object primaryKeyObject, ObjectBuildingQuery query, UnitOfWork uow);

    public abstract boolean buildsNewInstance();
}
