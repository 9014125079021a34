// Stand-in for the persistence framework's privileged action that gets a declared method.
package oracle.toplink.internal.security;

import java.security.PrivilegedExceptionAction;

public class PrivilegedGetDeclaredMethod implements PrivilegedExceptionAction {
    private final Class javaClass;
    private final String name;
    private final Class[] parameterTypes;

    public PrivilegedGetDeclaredMethod(Class javaClass, String name, Class[] parameterTypes) {
        this.javaClass = javaClass;
        this.name = name;
        this.parameterTypes = parameterTypes;
    }

    public Object run() throws Exception {
        return oracle.toplink.internal.helper.Helper.getDeclaredMethod(javaClass, name, parameterTypes);
    }
}
