// Stand-in for the persistence framework's privileged action that gets a new instance of a class.
package oracle.toplink.internal.security;

import java.security.PrivilegedExceptionAction;

public class PrivilegedNewInstanceFromClass implements PrivilegedExceptionAction {
    private final Class javaClass;

    public PrivilegedNewInstanceFromClass(Class javaClass) {
        this.javaClass = javaClass;
    }

    public Object run() throws Exception {
        return PrivilegedAccessHelper.newInstanceFromClass(javaClass);
    }
}
