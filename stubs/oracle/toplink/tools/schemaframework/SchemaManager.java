// Stand-in for the persistence framework's schema manager: creates each descriptor's table and the sequence table, with column types
// from the login's platform.
package oracle.toplink.tools.schemaframework;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.exceptions.DatabaseException;
import oracle.toplink.internal.databaseaccess.FieldTypeDefinition;
import oracle.toplink.internal.sessions.DatabaseSessionImpl;
import oracle.toplink.mappings.DatabaseMapping;
import oracle.toplink.mappings.DirectToFieldMapping;
import oracle.toplink.mappings.ManyToManyMapping;
import oracle.toplink.mappings.OneToManyMapping;
import oracle.toplink.mappings.OneToOneMapping;
import oracle.toplink.sessions.DatabaseLogin;
import oracle.toplink.sessions.DatabaseRecord;

public class SchemaManager {
    protected DatabaseSessionImpl session;

    public SchemaManager(DatabaseSessionImpl session) {
        this.session = session;
    }

    /** Creates the tables that do not exist yet. */
    public void createDefaultTables(boolean generateFKConstraints) {
        // generateFKConstraints is ignored, so no foreign key constraints are created; the
        // framework's schema manager adds them when the flag is true.
        createTables(false);
    }

    /** Drops the tables, then creates them. */
    public void replaceDefaultTables(boolean createSequenceTables, boolean generateFKConstraints) {
        // Both flags are ignored: the sequence table is built whenever the login names one, and no
        // foreign key constraints are created, whereas the framework's schema manager follows each
        // flag.
        createTables(true);
    }

    protected void createTables(boolean replace) {
        DatabaseLogin login = session.getLogin();
        Vector sequenceNames = new Vector();
        try {
            for (Iterator i = buildTableDefinitions(sequenceNames).values().iterator(); i.hasNext();) {
                TableDefinition table = (TableDefinition)i.next();
                boolean exists = exists(table.getName());
                if (exists && replace) {
                    session.executeUpdate("DROP TABLE " + table.getName(), null);
                }
                if (!exists || replace) {
                    session.executeUpdate(table.buildCreationSQL(session.getPlatform()), null);
                    if (table.getName().equals(login.getSequenceTableName())) {
                        for (Iterator n = sequenceNames.iterator(); n.hasNext();) {
                            Vector row = new Vector();
                            row.add(n.next());
                            row.add(Integer.valueOf(0));
                            session.executeUpdate("INSERT INTO " + table.getName() + " (" + login.getSequenceNameFieldName() + ", "
                                + login.getSequenceCounterFieldName() + ") VALUES (?, ?)", row);
                        }
                    }
                }
            }
        } catch (SQLException exception) {
            throw DatabaseException.sqlException(exception);
        }
    }

    private boolean exists(String tableName) throws SQLException {
        ResultSet tables = session.getWriteConnection().getMetaData().getTables(null, null, tableName, null);
        boolean exists = tables.next();
        tables.close();
        return exists;
    }

    /**
     * Table name -> definition: each descriptor's columns, the foreign key columns its references
     * put in its own or the target's table, the relation tables of its many-to-many mappings, and
     * the sequence table when the login names one.
     */
    protected Map buildTableDefinitions(Vector sequenceNames) {
        Map tables = new LinkedHashMap();
        for (Iterator d = session.getProject().getDescriptors().values().iterator(); d.hasNext();) {
            ClassDescriptor descriptor = (ClassDescriptor)d.next();
            if (descriptor.getSequenceNumberName() != null) {
                sequenceNames.add(descriptor.getSequenceNumberName());
            }
            for (Iterator m = descriptor.getMappings().iterator(); m.hasNext();) {
                DatabaseMapping mapping = (DatabaseMapping)m.next();
                if (mapping.isDirectToFieldMapping()) {
                    String field = ((DirectToFieldMapping)mapping).getFieldName();
                    boolean isPrimaryKey = descriptor.getPrimaryKeyFieldNames().contains(field);
                    addField(tables, descriptor.getTableName(), field, ((DirectToFieldMapping)mapping).getFieldClassification(), isPrimaryKey, isPrimaryKey);
                } else if (mapping instanceof OneToOneMapping) {
                    OneToOneMapping reference = (OneToOneMapping)mapping;
                    for (int k = 0; k < reference.getForeignKeyFields().size(); k++) {
                        addField(tables, descriptor.getTableName(), (String)reference.getForeignKeyFields().get(k),
                            typeOf(session.getDescriptor(reference.getReferenceClass()), (String)reference.getTargetKeyFields().get(k)), false, true);
                    }
                } else if (mapping instanceof ManyToManyMapping) {
                    ManyToManyMapping relation = (ManyToManyMapping)mapping;
                    for (int k = 0; k < relation.getSourceRelationKeyFields().size(); k++) {
                        addField(tables, relation.getRelationTableName(), (String)relation.getSourceRelationKeyFields().get(k),
                            typeOf(descriptor, (String)relation.getSourceKeyFields().get(k)), false, true);
                    }
                    for (int k = 0; k < relation.getTargetRelationKeyFields().size(); k++) {
                        addField(tables, relation.getRelationTableName(), (String)relation.getTargetRelationKeyFields().get(k),
                            typeOf(session.getDescriptor(relation.getReferenceClass()), (String)relation.getTargetKeyFields().get(k)), false, true);
                    }
                } else if (mapping instanceof OneToManyMapping) {
                    OneToManyMapping collection = (OneToManyMapping)mapping;
                    for (int k = 0; k < collection.getTargetForeignKeyFields().size(); k++) {
                        String field = (String)collection.getTargetForeignKeyFields().get(k);
                        addField(tables, field.substring(0, field.lastIndexOf('.')), field, typeOf(descriptor, (String)collection.getSourceKeyFields().get(k)), false, true);
                    }
                }
            }
        }
        DatabaseLogin login = session.getLogin();
        if (login.getSequenceTableName() != null) {
            addField(tables, login.getSequenceTableName(), login.getSequenceNameFieldName(), String.class, true, true);
            addField(tables, login.getSequenceTableName(), login.getSequenceCounterFieldName(), java.math.BigDecimal.class, false, true);
        }
        return tables;
    }

    private static Class typeOf(ClassDescriptor descriptor, String field) {
        for (Iterator m = descriptor.getMappings().iterator(); m.hasNext();) {
            Object mapping = m.next();
            if (mapping instanceof DirectToFieldMapping && ((DirectToFieldMapping)mapping).getFieldName().equals(field)) {
                return ((DirectToFieldMapping)mapping).getFieldClassification();
            }
        }
        throw new IllegalArgumentException("No column " + field + " in " + descriptor.getTableName());
    }

    /** Key columns, and the sequence counter that gives keys, keep no fraction, so a key reads back equal to the one written. */
    private void addField(Map tables, String tableName, String fieldName, Class type, boolean isPrimaryKey, boolean isKey) {
        TableDefinition table = (TableDefinition)tables.get(tableName);
        if (table == null) {
            table = new TableDefinition();
            table.setName(tableName);
            tables.put(tableName, table);
        }
        FieldDefinition field = new FieldDefinition();
        field.setName(DatabaseRecord.columnName(fieldName));
        field.setType(type);
        FieldTypeDefinition fieldType = session.getPlatform().getFieldTypeDefinition(type);
        field.setSize(fieldType.getDefaultSize());
        field.setSubSize(isKey ? 0 : fieldType.getDefaultSubSize());
        field.setIsPrimaryKey(isPrimaryKey);
        table.addField(field);
    }
}
