// Stand-in for the persistence framework's generator of one cmp field's code: its accessors and its reset to the type's default.
package oracle.toplink.internal.ejb.cmp.codegen;

import oracle.toplink.internal.ejb.cmp.CmpHelper;
import oracle.toplink.tools.codegen.MethodDefinition;
import oracle.toplink.tools.codegen.NonreflectiveMethodDefinition;

public class CmpFieldCodeGenerator {
    protected String fieldName;
    protected Class fieldType;

    public CmpFieldCodeGenerator(String fieldName, Class fieldType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }

    public String getFieldName() { return fieldName; }
    public Class getFieldType() { return fieldType; }

    /** The Java literal of the field type's default value. */
    public String getDefaultValue() {
        if (!fieldType.isPrimitive()) {
            return "null";
        }
        return fieldType == Boolean.TYPE ? "false" : fieldType == Character.TYPE ? "'\\0'" : "(" + fieldType.getName() + ")0";
    }

    /** The getter and the setter of an EJB 2.0 cmp field; the setter refuses a read-only bean. */
    public void addAccessors(CmpCodeGenPlatform platform) {
        String suffix = CmpHelper.capitalize(fieldName);
        NonreflectiveMethodDefinition getter = new NonreflectiveMethodDefinition();
        getter.setName("get" + suffix);
        getter.setReturnType(fieldType.getCanonicalName());
        getter.addLine("return this." + fieldName + ";");
        platform.getDefinition().addMethod(getter);
        NonreflectiveMethodDefinition setter = new NonreflectiveMethodDefinition();
        setter.setName("set" + suffix);
        setter.addArgument(fieldType.getCanonicalName(), "value");
        setter.addLine("this.getPersistenceManagerTopLink().checkReadOnly(\"set" + suffix + "\");");
        setter.addLine("this." + fieldName + " = value;");
        platform.getDefinition().addMethod(setter);
    }

    public void amendClearFieldsForPoolingMethod(NonreflectiveMethodDefinition method) {
        amend(method);
    }

    public void amendInitFieldsForCreateMethod(NonreflectiveMethodDefinition method) {
        amend(method);
    }

    private void amend(MethodDefinition method) {
        method.addLine("this." + fieldName + " = " + getDefaultValue() + ";");
    }
}
