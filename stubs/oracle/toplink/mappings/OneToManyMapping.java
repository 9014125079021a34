// Stand-in for the persistence framework's one-to-many mapping: target foreign key columns that hold the source's key.
package oracle.toplink.mappings;

import java.util.Vector;

public class OneToManyMapping extends CollectionMapping {
    /** Target foreign key fields and, at the same index, the source key fields they refer to. */
    protected Vector targetForeignKeyFields = new Vector();
    protected Vector sourceKeyFields = new Vector();

    public void addTargetForeignKeyFieldName(String targetForeignKeyField, String sourceKeyField) {
        targetForeignKeyFields.add(targetForeignKeyField);
        sourceKeyFields.add(sourceKeyField);
    }

    public Vector getTargetForeignKeyFields() { return targetForeignKeyFields; }
    public Vector getSourceKeyFields() { return sourceKeyFields; }
}
