// Stand-in for the persistence framework's column type: its name and default size and sub-size.
package oracle.toplink.internal.databaseaccess;

public class FieldTypeDefinition {
    protected String name;
    protected int defaultSize;
    protected int defaultSubSize;

    public FieldTypeDefinition(String name, int defaultSize, int defaultSubSize) {
        this.name = name;
        this.defaultSize = defaultSize;
        this.defaultSubSize = defaultSubSize;
    }

    public String getName() { return name; }
    public int getDefaultSize() { return defaultSize; }
    public int getDefaultSubSize() { return defaultSubSize; }
}
