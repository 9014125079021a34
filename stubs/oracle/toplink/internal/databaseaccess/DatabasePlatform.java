// Stand-in for the persistence framework's database platform: the column type for each Java type and the name size limit.
package oracle.toplink.internal.databaseaccess;

import java.util.Hashtable;

public abstract class DatabasePlatform extends DatasourcePlatform {
    protected Hashtable fieldTypes;

    /** Java type -> FieldTypeDefinition. */
    protected abstract Hashtable buildFieldTypes();

    public Hashtable getFieldTypes() {
        if (fieldTypes == null) {
            fieldTypes = buildFieldTypes();
        }
        return fieldTypes;
    }

    public FieldTypeDefinition getFieldTypeDefinition(Class javaType) {
        return (FieldTypeDefinition)getFieldTypes().get(javaType);
    }

    public abstract int getMaxForeignKeyNameSize();

    public boolean isOracle() {
        return false;
    }

    /** The column type for a Java type, with its size when the definition has one. */
    public String getColumnType(Class javaType, int size, int subSize) {
        FieldTypeDefinition type = getFieldTypeDefinition(javaType);
        if (type.getDefaultSize() == 0 || size == 0) {
            return type.getName();
        }
        return type.getName() + "(" + size + (subSize == 0 ? "" : "," + subSize) + ")";
    }
}
