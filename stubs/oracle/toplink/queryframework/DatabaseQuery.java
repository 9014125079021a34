// Stand-in for the persistence framework's query: its name and its named, typed arguments.
package oracle.toplink.queryframework;

import java.util.Vector;

public abstract class DatabaseQuery {
    protected String name;
    protected Vector arguments = new Vector();
    protected Vector argumentTypes = new Vector();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Vector getArguments() { return arguments; }
    public Vector getArgumentTypes() { return argumentTypes; }

    public void addArgument(String argumentName, Class type) {
        arguments.add(argumentName);
        argumentTypes.add(type);
    }
}
