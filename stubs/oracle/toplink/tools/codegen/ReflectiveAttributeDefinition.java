// Stand-in for the persistence framework's code model of a generated field.
package oracle.toplink.tools.codegen;

public class ReflectiveAttributeDefinition {
    protected String name;
    protected String typeName;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setType(Class type) { this.typeName = type.getCanonicalName(); }
    public void setTypeName(String typeName) { this.typeName = typeName; }

    public void write(CodeGenerator generator) {
        generator.writeln("public " + typeName + " " + name + ";");
    }
}
