// Stand-in for the persistence framework's object builder: clones and copies a descriptor's objects.
package oracle.toplink.internal.descriptors;

import java.util.Iterator;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.internal.sessions.AbstractSession;
import oracle.toplink.mappings.DatabaseMapping;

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
}
