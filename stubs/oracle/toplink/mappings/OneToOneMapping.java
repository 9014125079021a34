// Stand-in for the persistence framework's one-to-one mapping: source foreign key columns that hold the target's key.
package oracle.toplink.mappings;

import java.util.Vector;

public class OneToOneMapping extends ForeignReferenceMapping {
    /** Source foreign key fields and, at the same index, the target key fields they refer to. */
    protected Vector foreignKeyFields = new Vector();
    protected Vector targetKeyFields = new Vector();

    public void addForeignKeyFieldName(String sourceField, String targetField) {
        foreignKeyFields.add(sourceField);
        targetKeyFields.add(targetField);
    }

    public Vector getForeignKeyFields() { return foreignKeyFields; }
    public Vector getTargetKeyFields() { return targetKeyFields; }
}
