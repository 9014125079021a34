// Stand-in for the persistence framework's privileged action that gets a method.
package oracle.toplink.internal.security;

import java.security.PrivilegedExceptionAction;

public class PrivilegedGetMethod implements PrivilegedExceptionAction {
    private final Class javaClass;
    private final String name;
    private final Class[] parameterTypes;
    private final boolean shouldSetAccessible;

    public PrivilegedGetMethod(Class javaClass, String name, Class[] parameterTypes, boolean shouldSetAccessible) {
        this.javaClass = javaClass;
        this.name = name;
        this.parameterTypes = parameterTypes;
        this.shouldSetAccessible = shouldSetAccessible;
    }

    public Object run() throws Exception {
        return PrivilegedAccessHelper.getMethod(javaClass, name, parameterTypes, shouldSetAccessible);
    }
}
