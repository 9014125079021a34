// Stand-in for the persistence framework's HSQLDB platform: column types HSQLDB accepts.
package oracle.toplink.platform.database;

import java.util.Hashtable;

import oracle.toplink.internal.databaseaccess.DatabasePlatform;
import oracle.toplink.internal.databaseaccess.FieldTypeDefinition;

public class HSQLPlatform extends DatabasePlatform {
    protected Hashtable buildFieldTypes() {
        Hashtable types = new Hashtable();
        types.put(Boolean.class, new FieldTypeDefinition("BOOLEAN", 0, 0));
        types.put(Integer.class, new FieldTypeDefinition("INTEGER", 0, 0));
        types.put(Long.class, new FieldTypeDefinition("BIGINT", 0, 0));
        types.put(Float.class, new FieldTypeDefinition("REAL", 0, 0));
        types.put(Double.class, new FieldTypeDefinition("DOUBLE", 0, 0));
        types.put(Short.class, new FieldTypeDefinition("SMALLINT", 0, 0));
        types.put(Byte.class, new FieldTypeDefinition("TINYINT", 0, 0));
        types.put(java.math.BigInteger.class, new FieldTypeDefinition("NUMERIC", 38, 0));
        types.put(java.math.BigDecimal.class, new FieldTypeDefinition("NUMERIC", 38, 8));
        types.put(String.class, new FieldTypeDefinition("VARCHAR", 255, 0));
        types.put(Character.class, new FieldTypeDefinition("CHAR", 1, 0));
        types.put(Byte[].class, new FieldTypeDefinition("VARBINARY", 16384, 0));
        types.put(java.sql.Date.class, new FieldTypeDefinition("DATE", 0, 0));
        types.put(java.sql.Time.class, new FieldTypeDefinition("TIME", 0, 0));
        types.put(java.sql.Timestamp.class, new FieldTypeDefinition("TIMESTAMP", 0, 0));
        return types;
    }

    public int getMaxForeignKeyNameSize() {
        return 128;
    }
}
