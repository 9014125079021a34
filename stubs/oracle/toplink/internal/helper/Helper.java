// Stand-in for the persistence framework's general helpers.
package oracle.toplink.internal.helper;

import java.lang.reflect.Method;

public class Helper {
    public static String truncate(String original, int size) {
        return original.length() <= size ? original : original.substring(0, size);
    }

    /** The method declared by the class or its nearest superclass that declares it. */
    public static Method getDeclaredMethod(Class javaClass, String name, Class[] parameterTypes) throws NoSuchMethodException {
        try {
            return javaClass.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException exception) {
            if (javaClass.getSuperclass() == null) {
                throw exception;
            }
            return getDeclaredMethod(javaClass.getSuperclass(), name, parameterTypes);
        }
    }
}
