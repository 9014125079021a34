// Stand-in for the persistence framework's privileged action that gets a field's type.
package oracle.toplink.internal.security;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

public class PrivilegedGetFieldType implements PrivilegedExceptionAction {
    private final Field field;

    public PrivilegedGetFieldType(Field field) {
        this.field = field;
    }

    public Object run() throws Exception {
        return PrivilegedAccessHelper.getFieldType(field);
    }
}
