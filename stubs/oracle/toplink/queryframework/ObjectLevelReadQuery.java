// Stand-in for the persistence framework's object read query: its EJB QL, translated to SQL on the descriptor's columns.
package oracle.toplink.queryframework;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.mappings.DirectToFieldMapping;
import oracle.toplink.sessions.DatabaseRecord;

public abstract class ObjectLevelReadQuery extends ObjectBuildingQuery {
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\\?\\d+|\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|<>|<=|>=|\\S");

    protected String ejbqlString;
    protected int cacheUsage;

    public String getEJBQLString() { return ejbqlString; }
    public void setEJBQLString(String ejbqlString) { this.ejbqlString = ejbqlString; }
    public int getCacheUsage() { return cacheUsage; }
    public void setCacheUsage(int cacheUsage) { this.cacheUsage = cacheUsage; }

    /**
     * The SQL condition of "SELECT OBJECT(x) FROM Schema x [WHERE ...]": x.field paths become
     * columns and ?n becomes a parameter whose value is added to sqlArguments; null for no WHERE.
     */
    public String buildSQLCondition(ClassDescriptor descriptor, Vector arguments, Vector sqlArguments) {
        int where = ejbqlString.toUpperCase().indexOf(" WHERE ");
        if (where < 0) {
            return null;
        }
        StringBuffer sql = new StringBuffer();
        Matcher matcher = TOKEN.matcher(ejbqlString.substring(where + 7));
        while (matcher.find()) {
            String token = matcher.group();
            if (token.startsWith("?")) {
                sqlArguments.add(arguments.get(Integer.parseInt(token.substring(1)) - 1));
                token = "?";
            } else if (token.indexOf('.') > 0) {
                String attribute = token.substring(token.indexOf('.') + 1);
                DirectToFieldMapping mapping = (DirectToFieldMapping)descriptor.getMappingForAttributeName(attribute);
                if (mapping == null) {
                    throw new IllegalArgumentException("No cmp field " + attribute + " in " + ejbqlString);
                }
                token = DatabaseRecord.columnName(mapping.getFieldName());
            }
            sql.append(sql.length() == 0 ? "" : " ").append(token);
        }
        return sql.toString();
    }
}
