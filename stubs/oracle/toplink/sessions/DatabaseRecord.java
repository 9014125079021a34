// Stand-in for the persistence framework's database row: column name -> value, column names without their table.
package oracle.toplink.sessions;

import java.util.LinkedHashMap;

public class DatabaseRecord extends LinkedHashMap implements Record {
    public static String columnName(String fieldName) {
        return fieldName.substring(fieldName.lastIndexOf('.') + 1);
    }

    public Object get(Object fieldName) {
        return super.get(columnName((String)fieldName));
    }

    public Object put(Object fieldName, Object value) {
        return super.put(columnName((String)fieldName), value);
    }
}
