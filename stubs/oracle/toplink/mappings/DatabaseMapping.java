// Stand-in for the persistence framework's base mapping: an attribute of the descriptor's class, read and written through its field.
package oracle.toplink.mappings;

import java.lang.reflect.Field;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.internal.security.PrivilegedAccessHelper;

public abstract class DatabaseMapping {
    protected String attributeName;
    protected ClassDescriptor descriptor;

    public String getAttributeName() { return attributeName; }
    public void setAttributeName(String attributeName) { this.attributeName = attributeName; }
    public ClassDescriptor getDescriptor() { return descriptor; }
    public void setDescriptor(ClassDescriptor descriptor) { this.descriptor = descriptor; }

    public boolean isDirectToFieldMapping() { return false; }
    public boolean isForeignReferenceMapping() { return false; }
    public boolean isCollectionMapping() { return false; }

    protected Field getAttributeField(Object object) {
        try {
            return PrivilegedAccessHelper.getField(object.getClass(), attributeName, true);
        } catch (NoSuchFieldException exception) {
            throw new IllegalStateException("No attribute " + attributeName + " in " + object.getClass(), exception);
        }
    }

    /**
     * This stub always reads and writes the field named by the attribute through reflection; the
     * framework's mappings go through an attribute accessor, which may use get and set methods
     * instead.
     */
    public Object getAttributeValueFromObject(Object object) {
        try {
            return getAttributeField(object).get(object);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void setAttributeValueInObject(Object object, Object value) {
        try {
            getAttributeField(object).set(object, value);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
