// Stand-in for the persistence framework's many-to-many mapping: a relation table whose rows pair the source's key with each target's key.
package oracle.toplink.mappings;

import java.util.Vector;

public class ManyToManyMapping extends CollectionMapping {
    protected String relationTableName;
    /** Relation table fields and, at the same index, the source key fields whose values they hold. */
    protected Vector sourceRelationKeyFields = new Vector();
    protected Vector sourceKeyFields = new Vector();
    /** Relation table fields and, at the same index, the target key fields whose values they hold. */
    protected Vector targetRelationKeyFields = new Vector();
    protected Vector targetKeyFields = new Vector();
    /** A read-only mapping reads the relation table and leaves its rows to the other side's mapping. */
    protected boolean isReadOnly;

    public String getRelationTableName() { return relationTableName; }
    public void setRelationTableName(String relationTableName) { this.relationTableName = relationTableName; }
    public Vector getSourceRelationKeyFields() { return sourceRelationKeyFields; }
    public Vector getSourceKeyFields() { return sourceKeyFields; }
    public Vector getTargetRelationKeyFields() { return targetRelationKeyFields; }
    public Vector getTargetKeyFields() { return targetKeyFields; }
    public boolean isReadOnly() { return isReadOnly; }
    public void setIsReadOnly(boolean isReadOnly) { this.isReadOnly = isReadOnly; }

    public void addSourceRelationKeyFieldName(String relationField, String sourceKeyField) {
        sourceRelationKeyFields.add(relationField);
        sourceKeyFields.add(sourceKeyField);
    }

    public void addTargetRelationKeyFieldName(String relationField, String targetKeyField) {
        targetRelationKeyFields.add(relationField);
        targetKeyFields.add(targetKeyField);
    }
}
