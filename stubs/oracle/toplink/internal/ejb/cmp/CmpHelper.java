// Stand-in for the persistence framework's CMP helpers.
package oracle.toplink.internal.ejb.cmp;

import oracle.toplink.internal.ejb.cmp.api.EntityDescriptor;
import oracle.toplink.internal.security.PrivilegedAccessHelper;

public class CmpHelper {
    /** The field name as it stands in its accessors' names: "dept" gives "Dept". */
    public static String capitalize(String fieldName) {
        return Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    }

    /**
     * The Java type of a cmp or cmr field: the EJB 2.0 getter's return type, the EJB 1.1 bean
     * field's type, and the generated key type for tl_unknown_pk.
     */
    public static Class getCmpFieldType(String fieldName, EntityDescriptor desc) {
        if (fieldName.equals("tl_unknown_pk")) {
            return CmpEnvironment.UNKNOWN_PK_CLASS_FIELD_TYPE;
        }
        try {
            if (!desc.isEJB20()) {
                return PrivilegedAccessHelper.getField(desc.getBeanClass(), fieldName, false).getType();
            }
            String getter = "get" + capitalize(fieldName);
            return PrivilegedAccessHelper.getMethod(desc.getBeanClass(), getter, new Class[0], false).getReturnType();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("No cmp field " + fieldName + " in " + desc.getBeanName(), exception);
        }
    }
}
