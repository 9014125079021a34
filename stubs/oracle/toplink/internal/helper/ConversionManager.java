// Stand-in for the persistence framework's class and type conversions.
package oracle.toplink.internal.helper;

public class ConversionManager {
    private static final ConversionManager DEFAULT = new ConversionManager();
    private static final Class[] PRIMITIVES = { Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE };
    private static final Class[] WRAPPERS = { Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class };

    public static ConversionManager getDefaultManager() {
        return DEFAULT;
    }

    /** The wrapper class of a primitive type; any other class is returned as it is. */
    public Class getObjectClass(Class javaClass) {
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (PRIMITIVES[i] == javaClass) {
                return WRAPPERS[i];
            }
        }
        return javaClass;
    }

    /** The value as the given type: numbers, characters and byte arrays are converted. */
    public Object convertObject(Object value, Class type) {
        type = getObjectClass(type);
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number)value;
            if (type == Integer.class) return Integer.valueOf(number.intValue());
            if (type == Long.class) return Long.valueOf(number.longValue());
            if (type == Short.class) return Short.valueOf(number.shortValue());
            if (type == Byte.class) return Byte.valueOf(number.byteValue());
            if (type == Double.class) return Double.valueOf(number.doubleValue());
            if (type == Float.class) return Float.valueOf(number.floatValue());
            if (type == Boolean.class) return Boolean.valueOf(number.intValue() != 0);
            if (type == java.math.BigDecimal.class) return new java.math.BigDecimal(number.toString());
            if (type == java.math.BigInteger.class) return new java.math.BigInteger(number.toString());
        }
        if (type == java.sql.Timestamp.class && value instanceof java.util.Date) {
            return new java.sql.Timestamp(((java.util.Date)value).getTime());
        }
        if (type == Character.class && value instanceof String && ((String)value).length() > 0) {
            return Character.valueOf(((String)value).charAt(0));
        }
        if (type == byte[].class && value instanceof Byte[]) {
            Byte[] bytes = (Byte[])value;
            byte[] result = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) result[i] = bytes[i].byteValue();
            return result;
        }
        if (type == Byte[].class && value instanceof byte[]) {
            byte[] bytes = (byte[])value;
            Byte[] result = new Byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) result[i] = Byte.valueOf(bytes[i]);
            return result;
        }
        // This stub converts only numbers, dates to Timestamp, a non-empty String to Character and
        // byte arrays, and throws IllegalArgumentException for anything else, such as a String to
        // Integer; the framework's manager converts strings to numbers and reports a failed
        // conversion with its own ConversionException.
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }

    /** The primitive class of that name, or null for any other name. */
    public static Class getPrimitiveClass(String name) {
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (PRIMITIVES[i].getName().equals(name)) {
                return PRIMITIVES[i];
            }
        }
        return null;
    }

    /** The named class through the thread's context loader, or null when it does not load. */
    public static Class loadClass(String name) {
        Class primitive = getPrimitiveClass(name);
        if (primitive != null) {
            return primitive;
        }
        try {
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException exception) {
            return null;
        }
    }
}
