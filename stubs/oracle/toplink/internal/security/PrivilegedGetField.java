// Stand-in for the persistence framework's privileged action that gets a field.
package oracle.toplink.internal.security;

import java.security.PrivilegedExceptionAction;

public class PrivilegedGetField implements PrivilegedExceptionAction {
    private final Class javaClass;
    private final String name;
    private final boolean shouldSetAccessible;

    public PrivilegedGetField(Class javaClass, String name, boolean shouldSetAccessible) {
        this.javaClass = javaClass;
        this.name = name;
        this.shouldSetAccessible = shouldSetAccessible;
    }

    public Object run() throws Exception {
        return PrivilegedAccessHelper.getField(javaClass, name, shouldSetAccessible);
    }
}
