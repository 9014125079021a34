// Stand-in for the persistence framework's table definition: its name, columns and creation SQL.
package oracle.toplink.tools.schemaframework;

import java.util.Iterator;
import java.util.Vector;

import oracle.toplink.internal.databaseaccess.DatabasePlatform;

public class TableDefinition {
    protected String name;
    protected Vector fields = new Vector();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Vector getFields() { return fields; }

    /** Adds the column unless one of that name is there. */
    public void addField(FieldDefinition field) {
        // A field whose name is already present is dropped here, unlike TopLink's TableDefinition,
        // whose addField appends every field it is given.
        for (Iterator i = fields.iterator(); i.hasNext();) {
            if (((FieldDefinition)i.next()).getName().equals(field.getName())) {
                return;
            }
        }
        fields.add(field);
    }

    public String buildCreationSQL(DatabasePlatform platform) {
        StringBuffer sql = new StringBuffer("CREATE TABLE " + name + " (");
        StringBuffer keys = new StringBuffer();
        for (Iterator i = fields.iterator(); i.hasNext();) {
            FieldDefinition field = (FieldDefinition)i.next();
            sql.append(field.getName() + " " + platform.getColumnType(field.getType(), field.getSize(), field.getSubSize()));
            if (field.isPrimaryKey()) {
                sql.append(" NOT NULL");
                keys.append(keys.length() == 0 ? "" : ", ").append(field.getName());
            }
            sql.append(i.hasNext() ? ", " : "");
        }
        if (keys.length() > 0) {
            sql.append(", PRIMARY KEY (" + keys + ")");
        }
        return sql.append(")").toString();
    }
}
