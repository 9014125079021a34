// Stand-in for the persistence framework's reflection helpers, used directly when no security manager is installed.
package oracle.toplink.internal.security;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PrivilegedAccessHelper {
    public static boolean shouldUsePrivilegedAccess() {
        return System.getSecurityManager() != null;
    }

    /** The field of the class or its nearest superclass that declares it. */
    public static Field getField(Class javaClass, String name, boolean shouldSetAccessible) throws NoSuchFieldException {
        try {
            Field field = javaClass.getDeclaredField(name);
            if (shouldSetAccessible) {
                field.setAccessible(true);
            }
            return field;
        } catch (NoSuchFieldException exception) {
            if (javaClass.getSuperclass() == null) {
                throw exception;
            }
            return getField(javaClass.getSuperclass(), name, shouldSetAccessible);
        }
    }

    public static Class getFieldType(Field field) {
        return field.getType();
    }

    public static Field[] getDeclaredFields(Class javaClass) {
        return javaClass.getDeclaredFields();
    }

    /** The method of the class or its nearest superclass that declares it. */
    public static Method getMethod(Class javaClass, String name, Class[] parameterTypes, boolean shouldSetAccessible) throws NoSuchMethodException {
        Method method = oracle.toplink.internal.helper.Helper.getDeclaredMethod(javaClass, name, parameterTypes);
        if (shouldSetAccessible) {
            method.setAccessible(true);
        }
        return method;
    }

    public static Class getMethodReturnType(Method method) {
        return method.getReturnType();
    }

    public static Object newInstanceFromClass(Class javaClass) throws ReflectiveOperationException {
        return javaClass.getDeclaredConstructor().newInstance();
    }
}
