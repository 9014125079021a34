// Stand-in for the persistence framework's code model of a generated public method: name, return type, arguments, exceptions, lines.
package oracle.toplink.tools.codegen;

import java.util.Iterator;
import java.util.Vector;

public abstract class MethodDefinition {
    protected String name;
    protected String returnType = "void";
    protected Vector argumentTypes = new Vector();
    protected Vector argumentNames = new Vector();
    protected Vector exceptions = new Vector();
    protected Vector lines = new Vector();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getReturnType() { return returnType; }
    public void setReturnType(String returnType) { this.returnType = returnType; }
    public Vector getExceptions() { return exceptions; }
    public Vector getLines() { return lines; }

    public void addLine(String line) {
        lines.add(line);
    }

    protected void addArgumentTypeName(String type, String argumentName) {
        argumentTypes.add(type);
        argumentNames.add(argumentName);
    }

    public void addException(String exceptionTypeName) {
        exceptions.add(exceptionTypeName);
    }

    public void write(CodeGenerator generator) {
        StringBuffer signature = new StringBuffer("public " + returnType + " " + name + "(");
        for (int i = 0; i < argumentTypes.size(); i++) {
            signature.append(i == 0 ? "" : ", ").append(argumentTypes.get(i) + " " + argumentNames.get(i));
        }
        signature.append(")");
        for (int i = 0; i < exceptions.size(); i++) {
            signature.append(i == 0 ? " throws " : ", ").append(exceptions.get(i));
        }
        generator.writeln(signature + " {");
        for (Iterator i = lines.iterator(); i.hasNext();) {
            generator.writeln((String)i.next());
        }
        generator.writeln("}");
    }
}
