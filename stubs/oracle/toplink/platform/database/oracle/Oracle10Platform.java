// Stand-in for the persistence framework's Oracle platform, the default: Oracle column types and 30-character names.
package oracle.toplink.platform.database.oracle;

import java.util.Hashtable;

import oracle.toplink.internal.databaseaccess.DatabasePlatform;
import oracle.toplink.internal.databaseaccess.FieldTypeDefinition;

public class Oracle10Platform extends DatabasePlatform {
    protected Hashtable buildFieldTypes() {
        Hashtable types = new Hashtable();
        types.put(Boolean.class, new FieldTypeDefinition("NUMBER", 1, 0));
        types.put(Integer.class, new FieldTypeDefinition("NUMBER", 10, 0));
        types.put(Long.class, new FieldTypeDefinition("NUMBER", 19, 0));
        types.put(Float.class, new FieldTypeDefinition("NUMBER", 19, 4));
        types.put(Double.class, new FieldTypeDefinition("NUMBER", 19, 4));
        types.put(Short.class, new FieldTypeDefinition("NUMBER", 5, 0));
        types.put(Byte.class, new FieldTypeDefinition("NUMBER", 3, 0));
        types.put(java.math.BigInteger.class, new FieldTypeDefinition("NUMBER", 38, 0));
        types.put(java.math.BigDecimal.class, new FieldTypeDefinition("NUMBER", 38, 8));
        types.put(String.class, new FieldTypeDefinition("VARCHAR2", 255, 0));
        types.put(Character.class, new FieldTypeDefinition("CHAR", 1, 0));
        types.put(Byte[].class, new FieldTypeDefinition("BLOB", 0, 0));
        types.put(java.sql.Date.class, new FieldTypeDefinition("DATE", 0, 0));
        types.put(java.sql.Time.class, new FieldTypeDefinition("DATE", 0, 0));
        types.put(java.sql.Timestamp.class, new FieldTypeDefinition("TIMESTAMP", 0, 0));
        return types;
    }

    public int getMaxForeignKeyNameSize() {
        return 30;
    }

    public boolean isOracle() {
        return true;
    }
}
