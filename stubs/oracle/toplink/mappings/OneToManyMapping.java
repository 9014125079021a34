// Stand-in for the persistence framework's one-to-many mapping: target foreign key columns that hold the source's key.
package oracle.toplink.mappings;

import java.util.Vector;

public class OneToManyMapping extends ForeignReferenceMapping {
    /** Target foreign key fields and, at the same index, the source key fields they refer to. */
    protected Vector targetForeignKeyFields = new Vector();
    protected Vector sourceKeyFields = new Vector();

    public OneToManyMapping() {
        containerPolicy = new ContainerPolicy(java.util.Vector.class);
    }

    public void addTargetForeignKeyFieldName(String targetForeignKeyField, String sourceKeyField) {
        targetForeignKeyFields.add(targetForeignKeyField);
        sourceKeyFields.add(sourceKeyField);
    }

    public Vector getTargetForeignKeyFields() { return targetForeignKeyFields; }
    public Vector getSourceKeyFields() { return sourceKeyFields; }

    /** The collection is read without a value holder in front of it. */
    public void useTransparentCollection() {
        setUsesIndirection(false);
    }

    public void useCollectionClass(Class collectionClass) {
        containerPolicy = new ContainerPolicy(collectionClass);
    }

    public boolean isCollectionMapping() { return true; }
}
