// Stand-in for the persistence framework's code model of a generated method whose types are given by name.
package oracle.toplink.tools.codegen;

public class NonreflectiveMethodDefinition extends MethodDefinition {
    public void addArgument(String type, String argumentName) {
        addArgumentTypeName(type, argumentName);
    }
}
