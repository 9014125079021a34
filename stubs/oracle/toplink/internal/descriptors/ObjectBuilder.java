// Stand-in for the persistence framework's object builder: a descriptor's rows, keys, clones and copies.
package oracle.toplink.internal.descriptors;

import java.util.Iterator;
import java.util.Vector;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.internal.sessions.AbstractSession;
import oracle.toplink.mappings.DatabaseMapping;
import oracle.toplink.mappings.DirectToFieldMapping;
import oracle.toplink.mappings.OneToOneMapping;
import oracle.toplink.sessions.DatabaseRecord;

/**
 * Works only from the descriptor's mappings: direct mappings give columns and keys, one-to-one
 * mappings add foreign keys taken from the referenced object's primary key, and other mapping
 * kinds never reach a row.
 */
public class ObjectBuilder {
    protected ClassDescriptor descriptor;

    public ObjectBuilder(ClassDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public Object instantiateWorkingCopyClone(Object original, AbstractSession session) {
        return descriptor.getCopyPolicy().buildWorkingCopyClone(original, session);
    }

    /** Copies every mapped attribute of one object into the other. */
    public void copyInto(Object source, Object target) {
        for (Iterator i = descriptor.getMappings().iterator(); i.hasNext();) {
            DatabaseMapping mapping = (DatabaseMapping)i.next();
            mapping.setAttributeValueInObject(target, mapping.getAttributeValueFromObject(source));
        }
    }

    /** The object's row: its direct columns and the foreign keys of its one-to-one references. */
    public DatabaseRecord buildRow(Object object, AbstractSession session) {
        DatabaseRecord row = buildDirectRow(object);
        for (Iterator i = descriptor.getMappings().iterator(); i.hasNext();) {
            DatabaseMapping mapping = (DatabaseMapping)i.next();
            if (mapping instanceof OneToOneMapping) {
                OneToOneMapping reference = (OneToOneMapping)mapping;
                Object target = reference.getAttributeValueFromObject(object);
                Vector key = target == null ? null : session.getDescriptor(reference.getReferenceClass()).getObjectBuilder().extractPrimaryKeyFromObject(target);
                for (int k = 0; k < reference.getForeignKeyFields().size(); k++) {
                    row.put(reference.getForeignKeyFields().get(k), key == null ? null : key.get(k));
                }
            }
        }
        return row;
    }

    /** The key values, in the order of the descriptor's primary key fields. */
    public Vector extractPrimaryKeyFromRow(DatabaseRecord row) {
        Vector key = new Vector();
        for (Iterator i = descriptor.getPrimaryKeyFieldNames().iterator(); i.hasNext();) {
            Object value = row.get(i.next());
            if (value == null) {
                return null;
            }
            key.add(value);
        }
        return key;
    }

    public Vector extractPrimaryKeyFromObject(Object object) {
        return extractPrimaryKeyFromRow(buildDirectRow(object));
    }

    private DatabaseRecord buildDirectRow(Object object) {
        DatabaseRecord row = new DatabaseRecord();
        for (Iterator i = descriptor.getMappings().iterator(); i.hasNext();) {
            DatabaseMapping mapping = (DatabaseMapping)i.next();
            if (mapping.isDirectToFieldMapping()) {
                row.put(((DirectToFieldMapping)mapping).getFieldName(), ((DirectToFieldMapping)mapping).getFieldValue(object));
            }
        }
        return row;
    }

    /** Sets the object's direct attributes from the row. */
    public void buildAttributesFromRow(Object object, DatabaseRecord row) {
        // Only direct mappings are set here; the framework's builder also fills relationship
        // attributes from the row.
        for (Iterator i = descriptor.getMappings().iterator(); i.hasNext();) {
            DatabaseMapping mapping = (DatabaseMapping)i.next();
            if (mapping.isDirectToFieldMapping()) {
                ((DirectToFieldMapping)mapping).readFromRow(object, row);
            }
        }
    }
}
