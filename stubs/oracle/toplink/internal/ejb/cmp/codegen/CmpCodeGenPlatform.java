// Stand-in for the persistence framework's code generation platform: builds the class definition of a bean's concrete class.
package oracle.toplink.internal.ejb.cmp.codegen;

import java.lang.reflect.Method;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.internal.ejb.cmp.ProjectDeployment;
import oracle.toplink.internal.ejb.cmp.api.EntityDescriptor;
import oracle.toplink.sessions.Project;
import oracle.toplink.tools.codegen.ClassDefinition;
import oracle.toplink.tools.codegen.NonreflectiveMethodDefinition;
import oracle.toplink.tools.codegen.ReflectiveMethodDefinition;

public abstract class CmpCodeGenPlatform {
    protected ProjectDeployment projectDeployment;
    protected EntityDescriptor entityDescriptor;
    protected ClassDefinition definition;
    protected NonreflectiveMethodDefinition initFieldsForCreateMethod;
    protected NonreflectiveMethodDefinition clearFieldsForPoolingMethod;

    public CmpCodeGenPlatform(ProjectDeployment projectDeployment, EntityDescriptor entityDescriptor) {
        this.projectDeployment = projectDeployment;
        this.entityDescriptor = entityDescriptor;
    }

    public ClassDefinition getDefinition() { return definition; }
    public EntityDescriptor getEntityDescriptor() { return entityDescriptor; }
    public ClassDescriptor getDescriptor() { return entityDescriptor.getDescriptor(); }
    public Project getProject() { return projectDeployment.getProject(); }

    public String getConcreteClassName() {
        throw new UnsupportedOperationException();
    }

    protected void setPackageName() {
        throw new UnsupportedOperationException();
    }

    protected void addImportStatements() {
        throw new UnsupportedOperationException();
    }

    protected void addInterfaces() {
        throw new UnsupportedOperationException();
    }

    protected void addAttributes() {
        throw new UnsupportedOperationException();
    }

    protected void addMethods() {
        throw new UnsupportedOperationException();
    }

    protected void addCloneMethod() {
        throw new UnsupportedOperationException();
    }

    protected void addClearFieldsForPoolingMethod() {
        throw new UnsupportedOperationException();
    }

    protected void generateCodeForCmpField(CmpFieldCodeGenerator generator) {
        throw new UnsupportedOperationException();
    }

    protected void addMethodExceptions(Method method, ReflectiveMethodDefinition methodDefinition) {
        throw new UnsupportedOperationException();
    }
}
