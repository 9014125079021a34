// Stand-in for the persistence framework's database session: logs in through the login's connectors, keeps the shared cache
// and reads through the read connection.
package oracle.toplink.internal.sessions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.transaction.SystemException;
import javax.transaction.Transaction;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.exceptions.DatabaseException;
import oracle.toplink.internal.databaseaccess.DatabasePlatform;
import oracle.toplink.internal.descriptors.TopLinkEntity;
import oracle.toplink.internal.ejb.cmp.CmpEnvironment;
import oracle.toplink.internal.ejb.cmp.TopLinkCmpEntity;
import oracle.toplink.internal.identitymaps.CacheKey;
import oracle.toplink.mappings.DatabaseMapping;
import oracle.toplink.mappings.ForeignReferenceMapping;
import oracle.toplink.mappings.ManyToManyMapping;
import oracle.toplink.mappings.OneToManyMapping;
import oracle.toplink.mappings.OneToOneMapping;
import oracle.toplink.platform.server.oc4j.Oc4j_10_1_3_Platform;
import oracle.toplink.queryframework.ObjectLevelReadQuery;
import oracle.toplink.remotecommand.CommandManager;
import oracle.toplink.sessions.DatabaseLogin;
import oracle.toplink.sessions.DatabaseRecord;
import oracle.toplink.sessions.Project;
import oracle.toplink.sessions.UnitOfWork;
import oracle.toplink.tools.profiler.DMSPerformanceProfiler;

public class DatabaseSessionImpl extends AbstractSession {
    protected Project project;
    protected DatabaseLogin readLogin;
    protected Connection writeConnection;
    protected Connection readConnection;
    /** Descriptor -> (key Vector -> cached object). */
    protected Map identityMaps = new HashMap();
    /** Container transaction -> its unit of work. */
    protected Map activeUnitsOfWork = new HashMap();
    protected Oc4j_10_1_3_Platform serverPlatform;
    protected DMSPerformanceProfiler profiler;
    protected boolean shouldPropagateChanges;
    protected CommandManager commandManager;

    public DatabaseSessionImpl(Project project) {
        this.project = project;
    }

    public Project getProject() { return project; }
    public DatabaseLogin getLogin() { return project.getLogin(); }
    public DatabaseLogin getReadLogin() { return readLogin; }
    public void setReadLogin(DatabaseLogin readLogin) { this.readLogin = readLogin; }
    public DatabasePlatform getPlatform() { return getLogin().getPlatform(); }
    public Connection getWriteConnection() { return writeConnection; }
    public boolean isConnected() { return writeConnection != null; }
    public Map getActiveUnitsOfWork() { return activeUnitsOfWork; }
    public void setServerPlatform(Oc4j_10_1_3_Platform serverPlatform) { this.serverPlatform = serverPlatform; }
    public Oc4j_10_1_3_Platform getServerPlatform() { return serverPlatform; }
    public void setProfiler(DMSPerformanceProfiler profiler) { this.profiler = profiler; }
    public DMSPerformanceProfiler getProfiler() { return profiler; }
    public void setShouldPropagateChanges(boolean propagate) { this.shouldPropagateChanges = propagate; }
    public boolean shouldPropagateChanges() { return shouldPropagateChanges; }
    public CommandManager getCommandManager() { return commandManager; }
    public void setCommandManager(CommandManager commandManager) { this.commandManager = commandManager; }

    /** Loads the platform, then opens the write connection and the read connection. */
    public void login() {
        getPlatform();
        writeConnection = getLogin().connect();
        readConnection = readLogin.connect();
    }

    public void logout() {
        try {
            writeConnection.close();
            readConnection.close();
        } catch (SQLException exception) {
            throw DatabaseException.sqlException(exception);
        } finally {
            writeConnection = null;
            identityMaps.clear();
        }
    }

    public UnitOfWorkImpl acquireUnitOfWork() {
        return new UnitOfWorkImpl(this);
    }

    /** The unit of work of the container transaction in progress, or null. */
    public UnitOfWork getActiveUnitOfWork() {
        // In this stub a unit of work is found only when it was put into activeUnitsOfWork under
        // the current container transaction; the framework's session asks its external transaction
        // controller for the active unit of work.
        try {
            Transaction transaction = CmpEnvironment.getEnv().getTransactionManager().getTransaction();
            return transaction == null ? null : (UnitOfWork)activeUnitsOfWork.get(transaction);
        } catch (SystemException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * This stub keeps each object in a plain HashMap until logout, without the weak, soft or
     * size-limited identity maps the framework lets each descriptor choose.
     */
    public Map getIdentityMap(ClassDescriptor descriptor) {
        Map map = (Map)identityMaps.get(descriptor);
        if (map == null) {
            map = new HashMap();
            identityMaps.put(descriptor, map);
        }
        return map;
    }

    public void putInIdentityMap(ClassDescriptor descriptor, Vector key, Object object) {
        getIdentityMap(descriptor).put(key, object);
        if (object instanceof TopLinkEntity) {
            ((TopLinkEntity)object)._persistence_setCacheKey(new CacheKey(key, object));
            ((TopLinkEntity)object)._persistence_setPKVector(key);
        }
    }

    /** The cached object, else the one read by a SELECT on its key columns. */
    public Object readObject(ClassDescriptor descriptor, Vector key) {
        Object object = getIdentityMap(descriptor).get(key);
        if (object == null) {
            Vector objects = readAll(descriptor, keyCondition(descriptor.getPrimaryKeyFieldNames()), key);
            object = objects.isEmpty() ? null : objects.firstElement();
        }
        return object;
    }

    public Vector executeQuery(ObjectLevelReadQuery query, Vector arguments) {
        ClassDescriptor descriptor = getDescriptor(query.getReferenceClass());
        Vector sqlArguments = new Vector();
        return readAll(descriptor, query.buildSQLCondition(descriptor, arguments, sqlArguments), sqlArguments);
    }

    /** "A = ? AND B = ?" over the columns of the given fields. */
    public static String keyCondition(Vector fields) {
        StringBuffer condition = new StringBuffer();
        for (Iterator i = fields.iterator(); i.hasNext();) {
            condition.append(DatabaseRecord.columnName((String)i.next())).append(" = ?").append(i.hasNext() ? " AND " : "");
        }
        return condition.toString();
    }

    /** The objects of the rows of the descriptor's table that meet the condition. */
    public Vector readAll(ClassDescriptor descriptor, String condition, Vector arguments) {
        String sql = "SELECT * FROM " + descriptor.getTableName() + (condition == null ? "" : " WHERE " + condition);
        Vector objects = new Vector();
        try {
            PreparedStatement statement = prepare(readConnection, sql, arguments);
            ResultSet result = statement.executeQuery();
            ResultSetMetaData metaData = result.getMetaData();
            Vector rows = new Vector();
            while (result.next()) {
                DatabaseRecord row = new DatabaseRecord();
                for (int c = 1; c <= metaData.getColumnCount(); c++) {
                    row.put(metaData.getColumnLabel(c), result.getObject(c));
                }
                rows.add(row);
            }
            statement.close();
            for (Iterator i = rows.iterator(); i.hasNext();) {
                objects.add(buildObject(descriptor, (DatabaseRecord)i.next()));
            }
        } catch (SQLException exception) {
            throw DatabaseException.sqlException(exception);
        }
        return objects;
    }

    /**
     * The cached object of the row's key, else a new original from the descriptor's instantiation
     * policy, cached before its references are read so that a cycle ends at the cache.
     */
    protected Object buildObject(ClassDescriptor descriptor, DatabaseRecord row) {
        Vector key = descriptor.getObjectBuilder().extractPrimaryKeyFromRow(row);
        Object object = getIdentityMap(descriptor).get(key);
        if (object != null) {
            return object;
        }
        object = descriptor.getInstantiationPolicy().buildNewInstance();
        descriptor.getObjectBuilder().buildAttributesFromRow(object, row);
        if (descriptor.shouldBeReadOnly()) {
            descriptor.getCMPPolicy().getLifeCycleManager().getPersistenceManager().getEJBFactory().setPKInReadOnlyBean((TopLinkCmpEntity)object);
        }
        putInIdentityMap(descriptor, key, object);
        // This stub reads each one-to-one, one-to-many and many-to-many reference while it builds
        // the object, whereas the framework's mappings that use indirection defer that read until
        // the attribute is first accessed.
        for (Iterator i = descriptor.getMappings().iterator(); i.hasNext();) {
            DatabaseMapping mapping = (DatabaseMapping)i.next();
            if (mapping instanceof OneToOneMapping) {
                OneToOneMapping reference = (OneToOneMapping)mapping;
                Vector targetKey = new Vector();
                for (Iterator f = reference.getForeignKeyFields().iterator(); f.hasNext();) {
                    targetKey.add(row.get(f.next()));
                }
                if (!targetKey.contains(null)) {
                    reference.setAttributeValueInObject(object, readObject(getDescriptor(reference.getReferenceClass()), targetKey));
                }
            } else if (mapping instanceof OneToManyMapping) {
                OneToManyMapping collection = (OneToManyMapping)mapping;
                Vector sourceKey = new Vector();
                for (Iterator f = collection.getSourceKeyFields().iterator(); f.hasNext();) {
                    sourceKey.add(row.get(f.next()));
                }
                Collection targets = newCollection(collection);
                targets.addAll(readAll(getDescriptor(collection.getReferenceClass()), keyCondition(collection.getTargetForeignKeyFields()), sourceKey));
                collection.setAttributeValueInObject(object, targets);
            } else if (mapping instanceof ManyToManyMapping) {
                // The targets whose keys the relation table pairs with this object's key.
                ManyToManyMapping relation = (ManyToManyMapping)mapping;
                Collection targets = newCollection(relation);
                targets.addAll(readAll(getDescriptor(relation.getReferenceClass()), "(" + columns(relation.getTargetKeyFields()) + ") IN (SELECT "
                    + columns(relation.getTargetRelationKeyFields()) + " FROM " + relation.getRelationTableName() + " WHERE "
                    + keyCondition(relation.getSourceRelationKeyFields()) + ")", key));
                relation.setAttributeValueInObject(object, targets);
            }
        }
        return object;
    }

    /** "A, B": the columns of the given fields. */
    public static String columns(Vector fields) {
        return keyCondition(fields).replace(" = ?", "").replace(" AND ", ", ");
    }

    public static Collection newCollection(ForeignReferenceMapping mapping) {
        try {
            return (Collection)mapping.getContainerPolicy().getContainerClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** The next value of the descriptor's sequence in the login's sequence table. */
    public Object getNextSequenceNumber(ClassDescriptor descriptor) {
        DatabaseLogin login = getLogin();
        String table = login.getSequenceTableName();
        Vector name = new Vector();
        name.add(descriptor.getSequenceNumberName());
        try {
            // This stub takes one value per call, raising the counter by one and reading it back
            // on the write connection; the framework's table sequencing preallocates blocks of
            // values and hands them out from memory.
            if (executeUpdate("UPDATE " + table + " SET " + login.getSequenceCounterFieldName() + " = " + login.getSequenceCounterFieldName()
                    + " + 1 WHERE " + login.getSequenceNameFieldName() + " = ?", name) == 0) {
                name.add(Integer.valueOf(1));
                executeUpdate("INSERT INTO " + table + " (" + login.getSequenceNameFieldName() + ", " + login.getSequenceCounterFieldName() + ") VALUES (?, ?)", name);
                name.remove(1);
            }
            PreparedStatement statement = prepare(writeConnection, "SELECT " + login.getSequenceCounterFieldName() + " FROM " + table
                + " WHERE " + login.getSequenceNameFieldName() + " = ?", name);
            ResultSet result = statement.executeQuery();
            result.next();
            Object value = result.getObject(1);
            statement.close();
            return value;
        } catch (SQLException exception) {
            throw DatabaseException.sqlException(exception);
        }
    }

    /** Runs SQL with its parameters on the write connection; the count of rows changed. */
    public int executeUpdate(String sql, Vector arguments) throws SQLException {
        PreparedStatement statement = prepare(writeConnection, sql, arguments);
        try {
            return statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    /** Runs an INSERT on the write connection; the key the database generated for the row. */
    public Object executeInsert(String sql, Vector arguments) throws SQLException {
        PreparedStatement statement = prepare(writeConnection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS), arguments);
        try {
            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            keys.next();
            return keys.getObject(1);
        } finally {
            statement.close();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Vector arguments) throws SQLException {
        return prepare(connection.prepareStatement(sql), arguments);
    }

    private static PreparedStatement prepare(PreparedStatement statement, Vector arguments) throws SQLException {
        for (int i = 0; arguments != null && i < arguments.size(); i++) {
            statement.setObject(i + 1, arguments.get(i));
        }
        return statement;
    }
}
