// Stand-in for the persistence framework's column definition.
package oracle.toplink.tools.schemaframework;

public class FieldDefinition {
    protected String name;
    protected Class type;
    protected int size;
    protected int subSize;
    protected boolean isPrimaryKey;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Class getType() { return type; }
    public void setType(Class type) { this.type = type; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public int getSubSize() { return subSize; }
    public void setSubSize(int subSize) { this.subSize = subSize; }
    public boolean isPrimaryKey() { return isPrimaryKey; }
    public void setIsPrimaryKey(boolean isPrimaryKey) { this.isPrimaryKey = isPrimaryKey; }
}
