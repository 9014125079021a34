// Stand-in for the persistence framework's code model of a generated class.
package oracle.toplink.tools.codegen;

import java.util.Iterator;
import java.util.Vector;

public class ClassDefinition {
    protected String packageName;
    protected Vector imports = new Vector();
    protected String name;
    protected String superClass;
    protected Vector interfaces = new Vector();
    protected Vector attributes = new Vector();
    protected Vector methods = new Vector();

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSuperClass() { return superClass; }
    public void setSuperClass(String superClass) { this.superClass = superClass; }
    public Vector getMethods() { return methods; }
    public Vector getAttributes() { return attributes; }

    public void addImport(String importName) {
        if (!imports.contains(importName)) {
            imports.add(importName);
        }
    }

    public void addInterface(String interfaceName) {
        interfaces.add(interfaceName);
    }

    public void addAttribute(ReflectiveAttributeDefinition attribute) {
        attributes.add(attribute);
    }

    public void addMethod(MethodDefinition method) {
        methods.add(method);
    }

    public void write(CodeGenerator generator) {
        if (packageName != null && packageName.length() > 0) {
            generator.writeln("package " + packageName + ";");
        }
        for (Iterator i = imports.iterator(); i.hasNext();) {
            generator.writeln("import " + i.next() + ";");
        }
        StringBuffer header = new StringBuffer("public class " + name);
        if (superClass != null) {
            header.append(" extends " + superClass);
        }
        for (int i = 0; i < interfaces.size(); i++) {
            header.append(i == 0 ? " implements " : ", ").append(interfaces.get(i));
        }
        generator.writeln(header + " {");
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            ((ReflectiveAttributeDefinition)i.next()).write(generator);
        }
        for (Iterator i = methods.iterator(); i.hasNext();) {
            ((MethodDefinition)i.next()).write(generator);
        }
        generator.writeln("}");
    }
}
