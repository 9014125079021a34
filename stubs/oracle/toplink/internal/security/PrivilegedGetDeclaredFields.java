// Stand-in for the persistence framework's privileged action that gets the declared fields of a class.
package oracle.toplink.internal.security;

import java.security.PrivilegedExceptionAction;

public class PrivilegedGetDeclaredFields implements PrivilegedExceptionAction {
    private final Class javaClass;

    public PrivilegedGetDeclaredFields(Class javaClass) {
        this.javaClass = javaClass;
    }

    public Object run() throws Exception {
        return PrivilegedAccessHelper.getDeclaredFields(javaClass);
    }
}
