// Stand-in for the persistence framework's unit of work: registered working copies with their backup rows, written in one
// database transaction on the write connection and merged into the shared cache.
package oracle.toplink.internal.sessions;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.exceptions.DatabaseException;
import oracle.toplink.internal.ejb.cmp.LifeCycleManager;
import oracle.toplink.mappings.DatabaseMapping;
import oracle.toplink.mappings.ManyToManyMapping;
import oracle.toplink.mappings.OneToManyMapping;
import oracle.toplink.queryframework.ObjectLevelReadQuery;
import oracle.toplink.sessions.DatabaseRecord;
import oracle.toplink.sessions.Project;
import oracle.toplink.sessions.UnitOfWork;

public class UnitOfWorkImpl extends AbstractSession implements UnitOfWork {
    protected DatabaseSessionImpl parent;
    protected ObjectTracker objectTracker;
    protected boolean shouldNewObjectsBeCached;
    /** Registered working copy -> its backup row, as last read or written. */
    protected Map clones = new IdentityHashMap();
    protected List newObjects = new ArrayList();
    protected List deletedObjects = new ArrayList();
    protected List insertedObjects = new ArrayList();
    /** Whether this unit of work has written changes its database transaction has not committed. */
    protected boolean hasWritten;
    /** Calls in progress, and whether their end writes the marked changes. */
    public int callDepth;
    public boolean shouldWriteChanges;

    public UnitOfWorkImpl(DatabaseSessionImpl parent) {
        this.parent = parent;
    }

    public AbstractSession getParent() { return parent; }
    public Project getProject() { return parent.getProject(); }
    public UnitOfWork getActiveUnitOfWork() { return this; }
    public ObjectTracker getObjectTracker() { return objectTracker; }
    public void setObjectTracker(ObjectTracker tracker) { this.objectTracker = tracker; }
    public void setShouldNewObjectsBeCached(boolean cached) { this.shouldNewObjectsBeCached = cached; }

    /** An object already written by this unit of work stays registered as it is. */
    public Object registerNewObject(Object object) {
        if (!clones.containsKey(object) && !newObjects.contains(object)) {
            newObjects.add(object);
        }
        return object;
    }

    public void deleteObject(Object object) {
        deletedObjects.add(object);
    }

    /** Whether a new object here or a row has that key. */
    public boolean doesExist(ClassDescriptor descriptor, Vector key) {
        for (Iterator i = newObjects.iterator(); i.hasNext();) {
            Object object = i.next();
            if (getDescriptor(object.getClass()) == descriptor && key.equals(descriptor.getObjectBuilder().extractPrimaryKeyFromObject(object))) {
                return true;
            }
        }
        return parent.readObject(descriptor, key) != null;
    }

    public boolean isDeleted(Object object) {
        return deletedObjects.contains(object);
    }

    /** The working copy of that key: a new or registered one, else a copy of the parent's object. */
    public Object readObject(ClassDescriptor descriptor, Vector key) {
        List registered = new ArrayList(newObjects);
        registered.addAll(clones.keySet());
        for (Iterator i = registered.iterator(); i.hasNext();) {
            Object clone = i.next();
            if (getDescriptor(clone.getClass()) == descriptor && key.equals(descriptor.getObjectBuilder().extractPrimaryKeyFromObject(clone))) {
                return clone;
            }
        }
        Object original = parent.readObject(descriptor, key);
        return original == null ? null : registerExistingObject(descriptor, original);
    }

    public Vector executeQuery(ObjectLevelReadQuery query, Vector arguments) {
        Vector clones = new Vector();
        for (Iterator i = parent.executeQuery(query, arguments).iterator(); i.hasNext();) {
            Object original = i.next();
            ClassDescriptor descriptor = getDescriptor(original.getClass());
            Object clone = readObject(descriptor, descriptor.getObjectBuilder().extractPrimaryKeyFromObject(original));
            if (!isDeleted(clone)) {
                clones.add(clone);
            }
        }
        return clones;
    }

    /** A working copy from the descriptor's copy policy, with every attribute and a backup row. */
    protected Object registerExistingObject(ClassDescriptor descriptor, Object original) {
        Object clone = descriptor.getCopyPolicy().buildWorkingCopyClone(original, this);
        descriptor.getObjectBuilder().copyInto(original, clone);
        clones.put(clone, descriptor.getObjectBuilder().buildRow(clone, this));
        return clone;
    }

    /** Whether the reference is still the one the working copy was registered with. */
    private boolean isUnchanged(Object clone, DatabaseMapping mapping) {
        Object original = parent.getIdentityMap(getDescriptor(clone.getClass())).get(getDescriptor(clone.getClass()).getObjectBuilder().extractPrimaryKeyFromObject(clone));
        return original != null && mapping.getAttributeValueFromObject(original) == mapping.getAttributeValueFromObject(clone);
    }

    /**
     * Writes INSERTs of new objects, UPDATEs of the changed columns of registered ones and
     * DELETEs of deleted ones, inside the write connection's transaction.
     */
    public void writeChanges() {
        Connection connection = parent.getWriteConnection();
        try {
            connection.setAutoCommit(false);
            hasWritten = true;
            // Inserts of new objects come first, then updates of registered copies, then deletes,
            // each in the order the lists hold them; the framework's unit of work instead orders
            // its writes by the dependencies between the descriptors' tables.
            for (Iterator i = newObjects.iterator(); i.hasNext();) {
                Object object = i.next();
                ClassDescriptor descriptor = getDescriptor(object.getClass());
                DatabaseRecord row = descriptor.getObjectBuilder().buildRow(object, this);
                // A key the database generates is left out of the INSERT and read back into the object.
                boolean generatesKey = descriptor.usesSequenceNumbers() && getSequencing().shouldAcquireValueAfterInsert(descriptor.getJavaClass());
                if (generatesKey) {
                    row.remove(DatabaseRecord.columnName(descriptor.getSequenceNumberFieldName()));
                }
                StringBuffer values = new StringBuffer();
                for (int v = 0; v < row.size(); v++) {
                    values.append(v == 0 ? "?" : ", ?");
                }
                String insert = "INSERT INTO " + descriptor.getTableName() + " (" + String.join(", ", row.keySet()) + ") VALUES (" + values + ")";
                if (generatesKey) {
                    row.put(descriptor.getSequenceNumberFieldName(), parent.executeInsert(insert, new Vector(row.values())));
                    descriptor.getObjectBuilder().buildAttributesFromRow(object, row);
                } else {
                    parent.executeUpdate(insert, new Vector(row.values()));
                }
                clones.put(object, row);
                insertedObjects.add(object);
                LifeCycleManager lifeCycleManager = descriptor.getCMPPolicy().getLifeCycleManager();
                if (lifeCycleManager != null) {
                    lifeCycleManager.postInsert(object, this);
                }
                writeCollections(descriptor, object);
            }
            newObjects.clear();
            for (Iterator i = clones.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                ClassDescriptor descriptor = getDescriptor(entry.getKey().getClass());
                DatabaseRecord row = descriptor.getObjectBuilder().buildRow(entry.getKey(), this);
                DatabaseRecord backup = (DatabaseRecord)entry.getValue();
                Vector changed = new Vector();
                Vector arguments = new Vector();
                for (Iterator c = row.keySet().iterator(); c.hasNext();) {
                    String column = (String)c.next();
                    if (!Objects.deepEquals(row.get(column), backup.get(column))) {
                        changed.add(column);
                        arguments.add(row.get(column));
                    }
                }
                if (!changed.isEmpty() && !deletedObjects.contains(entry.getKey())) {
                    arguments.addAll(descriptor.getObjectBuilder().extractPrimaryKeyFromRow(backup));
                    parent.executeUpdate("UPDATE " + descriptor.getTableName() + " SET " + DatabaseSessionImpl.keyCondition(changed).replace(" AND ", ", ")
                        + " WHERE " + DatabaseSessionImpl.keyCondition(descriptor.getPrimaryKeyFieldNames()), arguments);
                    entry.setValue(row);
                }
                writeCollections(descriptor, entry.getKey());
            }
            for (Iterator i = deletedObjects.iterator(); i.hasNext();) {
                Object object = i.next();
                ClassDescriptor descriptor = getDescriptor(object.getClass());
                parent.executeUpdate("DELETE FROM " + descriptor.getTableName() + " WHERE " + DatabaseSessionImpl.keyCondition(descriptor.getPrimaryKeyFieldNames()),
                    descriptor.getObjectBuilder().extractPrimaryKeyFromObject(object));
            }
        } catch (SQLException exception) {
            throw DatabaseException.sqlException(exception);
        }
    }

    /**
     * A one-to-many collection writes the source's key into the foreign key of each target's row; a
     * many-to-many one that is not read-only replaces the source's relation table rows, which a
     * deleted source loses.
     */
    protected void writeCollections(ClassDescriptor descriptor, Object object) throws SQLException {
        boolean isDeleted = deletedObjects.contains(object);
        for (Iterator m = descriptor.getMappings().iterator(); m.hasNext();) {
            DatabaseMapping mapping = (DatabaseMapping)m.next();
            if (mapping instanceof ManyToManyMapping && !((ManyToManyMapping)mapping).isReadOnly() && (isDeleted || !isUnchanged(object, mapping))) {
                ManyToManyMapping relation = (ManyToManyMapping)mapping;
                Vector key = descriptor.getObjectBuilder().extractPrimaryKeyFromObject(object);
                parent.executeUpdate("DELETE FROM " + relation.getRelationTableName() + " WHERE " + DatabaseSessionImpl.keyCondition(relation.getSourceRelationKeyFields()), key);
                Vector fields = new Vector(relation.getSourceRelationKeyFields());
                fields.addAll(relation.getTargetRelationKeyFields());
                String insert = "INSERT INTO " + relation.getRelationTableName() + " (" + DatabaseSessionImpl.columns(fields) + ") VALUES ("
                    + DatabaseSessionImpl.columns(fields).replaceAll("\\w+", "?") + ")";
                Object value = mapping.getAttributeValueFromObject(object);
                Collection targets = isDeleted || value == null ? new ArrayList() : (Collection)value;
                for (Iterator t = targets.iterator(); t.hasNext();) {
                    Vector arguments = new Vector(key);
                    arguments.addAll(getDescriptor(relation.getReferenceClass()).getObjectBuilder().extractPrimaryKeyFromObject(t.next()));
                    parent.executeUpdate(insert, arguments);
                }
            }
            Collection targets = mapping instanceof OneToManyMapping && !isUnchanged(object, mapping) ? (Collection)mapping.getAttributeValueFromObject(object) : null;
            for (Iterator t = targets == null ? new ArrayList().iterator() : targets.iterator(); t.hasNext();) {
                OneToManyMapping collection = (OneToManyMapping)mapping;
                ClassDescriptor target = getDescriptor(collection.getReferenceClass());
                DatabaseRecord row = descriptor.getObjectBuilder().buildRow(object, this);
                Vector arguments = new Vector();
                for (Iterator k = collection.getSourceKeyFields().iterator(); k.hasNext();) {
                    arguments.add(row.get(k.next()));
                }
                arguments.addAll(target.getObjectBuilder().extractPrimaryKeyFromObject(t.next()));
                parent.executeUpdate("UPDATE " + target.getTableName() + " SET " + DatabaseSessionImpl.keyCondition(collection.getTargetForeignKeyFields()).replace(" AND ", ", ")
                    + " WHERE " + DatabaseSessionImpl.keyCondition(target.getPrimaryKeyFieldNames()), arguments);
            }
        }
    }

    /** Writes, commits the database transaction, merges into the shared cache and releases. */
    public void commit() {
        try {
            writeChanges();
            parent.getWriteConnection().commit();
            hasWritten = false;
            merge();
        } catch (SQLException exception) {
            throw DatabaseException.sqlException(exception);
        } finally {
            release();
        }
    }

    /** Merged originals keep originals: a reference to a working copy becomes the cached object. */
    protected void merge() {
        for (Iterator i = clones.keySet().iterator(); i.hasNext();) {
            Object clone = i.next();
            ClassDescriptor descriptor = getDescriptor(clone.getClass());
            Vector key = descriptor.getObjectBuilder().extractPrimaryKeyFromObject(clone);
            Object original = parent.getIdentityMap(descriptor).get(key);
            if (deletedObjects.contains(clone)) {
                parent.getIdentityMap(descriptor).remove(key);
                continue;
            }
            if (original == null) {
                // Here the flag decides whether an inserted object enters the shared cache at
                // commit; in the framework it governs whether new objects are held in the unit of
                // work's own cache before commit, so that repeated merges of the same new object
                // are seen as one.
                if (insertedObjects.contains(clone) && !shouldNewObjectsBeCached) {
                    continue;
                }
                original = descriptor.getInstantiationPolicy().buildNewInstance();
                parent.putInIdentityMap(descriptor, key, original);
            }
            for (Iterator m = descriptor.getMappings().iterator(); m.hasNext();) {
                DatabaseMapping mapping = (DatabaseMapping)m.next();
                Object value = mapping.getAttributeValueFromObject(clone);
                if (mapping.isForeignReferenceMapping()) {
                    value = toOriginals(value);
                }
                mapping.setAttributeValueInObject(original, value);
            }
        }
    }

    private Object toOriginals(Object value) {
        if (value instanceof Collection) {
            Collection originals = new Vector();
            for (Iterator i = ((Collection)value).iterator(); i.hasNext();) {
                originals.add(toOriginals(i.next()));
            }
            return originals;
        }
        if (value == null) {
            return null;
        }
        ClassDescriptor descriptor = getDescriptor(value.getClass());
        return parent.readObject(descriptor, descriptor.getObjectBuilder().extractPrimaryKeyFromObject(value));
    }

    /** Rolls back what was written and not committed, then releases the tracked objects. */
    public void release() {
        try {
            if (hasWritten) {
                hasWritten = false;
                parent.getWriteConnection().rollback();
            }
            parent.getWriteConnection().setAutoCommit(true);
        } catch (SQLException exception) {
            throw DatabaseException.sqlException(exception);
        } finally {
            if (objectTracker != null) {
                objectTracker.releaseAllocatedObjects();
            }
        }
    }
}
