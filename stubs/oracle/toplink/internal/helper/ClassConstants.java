// Stand-in for the persistence framework's class constants.
package oracle.toplink.internal.helper;

public class ClassConstants {
    public static final Class Object_Class = Object.class;
    public static final Class STRING = String.class;
    public static final Class BIGDECIMAL = java.math.BigDecimal.class;
    public static final Class TIMESTAMP = java.sql.Timestamp.class;
    public static final Class UTILDATE = java.util.Date.class;
}
