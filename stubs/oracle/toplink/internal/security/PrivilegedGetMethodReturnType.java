// Stand-in for the persistence framework's privileged action that gets a method's return type.
package oracle.toplink.internal.security;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

public class PrivilegedGetMethodReturnType implements PrivilegedExceptionAction {
    private final Method method;

    public PrivilegedGetMethodReturnType(Method method) {
        this.method = method;
    }

    public Object run() throws Exception {
        return PrivilegedAccessHelper.getMethodReturnType(method);
    }
}
