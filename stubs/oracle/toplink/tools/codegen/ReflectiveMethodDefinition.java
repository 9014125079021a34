// Stand-in for the persistence framework's code model of a generated method whose types are given as classes.
package oracle.toplink.tools.codegen;

public class ReflectiveMethodDefinition extends MethodDefinition {
    public void setReturnTypeClass(Class type) {
        setReturnType(type.getCanonicalName());
    }

    public void addArgument(Class type, String argumentName) {
        addArgumentTypeName(type.getCanonicalName(), argumentName);
    }

    public void addException(Class exceptionType) {
        addException(exceptionType.getName());
    }
}
