// Stand-in for the persistence framework's code generation platform: builds the class definition of a bean's concrete class, with
// the TopLinkCmpEntity members, the cmp and cmr fields and accessors, and the hooks a container's
// platform overrides.
package oracle.toplink.internal.ejb.cmp.codegen;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.internal.ejb.cmp.CmpEnvironment;
import oracle.toplink.internal.ejb.cmp.CmpHelper;
import oracle.toplink.internal.ejb.cmp.ProjectDeployment;
import oracle.toplink.internal.ejb.cmp.api.EntityDescriptor;
import oracle.toplink.internal.ejb.cmp.api.RelationshipDescriptor;
import oracle.toplink.sessions.Project;
import oracle.toplink.tools.codegen.ClassDefinition;
import oracle.toplink.tools.codegen.NonreflectiveMethodDefinition;
import oracle.toplink.tools.codegen.ReflectiveAttributeDefinition;
import oracle.toplink.tools.codegen.ReflectiveMethodDefinition;

public abstract class CmpCodeGenPlatform {
    /** Bookkeeping fields of every generated bean: name, type. */
    private static final String[][] FIELDS = {
        { "persistenceManagerTopLink", "PersistenceManagerBase" }, { "isOriginalTopLink", "boolean" },
        { "isDeletedTopLink", "boolean" }, { "primaryKeyTopLink", "Object" },
        { "associatedTransactionTopLink", "javax.transaction.Transaction" }, { "entityContextTopLink", "javax.ejb.EntityContext" },
        { "cannotBeReusedTopLink", "boolean" }, { "isWorkingCopyCloneTopLink", "boolean" } };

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

    /** The container's concrete class name, without its package. */
    public String getConcreteClassName() {
        String name = entityDescriptor.getConcreteBeanClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** The definition of the concrete class: in the bean class's package, extending the bean class. */
    public ClassDefinition buildClassDefinition() {
        getProject();
        definition = new ClassDefinition();
        definition.setPackageName(entityDescriptor.getBeanClass().getPackage().getName());
        definition.setName(getConcreteClassName());
        definition.setSuperClass(entityDescriptor.getBeanClass().getCanonicalName());
        setPackageName();
        addImportStatements();
        addInterfaces();
        addAttributes();
        addMethods();
        return definition;
    }

    /** A concrete class name with a package puts the class in that package. */
    protected void setPackageName() {
        String name = entityDescriptor.getConcreteBeanClassName();
        if (name.indexOf('.') > 0) {
            definition.setPackageName(name.substring(0, name.lastIndexOf('.')));
        }
    }

    protected void addImportStatements() {
        definition.addImport("oracle.toplink.internal.ejb.cmp.PersistenceManagerBase");
        definition.addImport("oracle.toplink.internal.ejb.cmp.TopLinkCmpEntity");
    }

    protected void addInterfaces() {
        definition.addInterface("TopLinkCmpEntity");
    }

    protected void addAttributes() {
        for (int i = 0; i < FIELDS.length; i++) {
            addAttribute(FIELDS[i][0], FIELDS[i][1]);
        }
        if (entityDescriptor.hasUnknownPrimaryKey()) {
            addAttribute("tl_unknown_pk", CmpEnvironment.UNKNOWN_PK_CLASS_FIELD_TYPE.getName());
        }
        if (entityDescriptor.isEJB20()) {
            addAttribute("_persistence_fetchGroup", "Object");
            addAttribute("__toplinkChangeListener", "Object");
            for (Iterator i = entityDescriptor.getCmpFields().iterator(); i.hasNext();) {
                String field = (String)i.next();
                addAttribute(field, CmpHelper.getCmpFieldType(field, entityDescriptor).getCanonicalName());
            }
            for (Iterator i = entityDescriptor.getCmrFields().keySet().iterator(); i.hasNext();) {
                addAttribute((String)i.next(), "Object");
            }
        }
    }

    private void addAttribute(String name, String type) {
        ReflectiveAttributeDefinition attribute = new ReflectiveAttributeDefinition();
        attribute.setName(name);
        attribute.setTypeName(type);
        definition.addAttribute(attribute);
    }

    protected void addMethods() {
        initFieldsForCreateMethod = new NonreflectiveMethodDefinition();
        initFieldsForCreateMethod.setName("initFieldsForCreateTopLink");
        definition.addMethod(initFieldsForCreateMethod);
        addClearFieldsForPoolingMethod();
        addCloneMethod();
        addMethod("clone", "Object", null, "try {", "return super.clone();", "} catch (CloneNotSupportedException exception) {",
            "throw new InternalError(exception);", "}");
        addMethod("releaseTopLink", "void", null, "this.getPersistenceManagerTopLink().getEJBFactory().releaseBean(this);");
        addMethod("isDeleted", "boolean", null, "return this.isDeletedTopLink;");
        addMethod("setIsDeleted", "void", "boolean", "this.isDeletedTopLink = value;");
        addMethod("getCanBeReusedTopLink", "boolean", null, "return !this.cannotBeReusedTopLink;");
        addMethod("setCanBeReusedTopLink", "void", "boolean", "this.cannotBeReusedTopLink = !value;");
        addMethod("setIsOriginalTopLink", "void", "boolean", "this.isOriginalTopLink = value;");
        addMethod("setIsWorkingCopyCloneTopLink", "void", "boolean", "this.isWorkingCopyCloneTopLink = value;");
        for (int i = 0; i < FIELDS.length; i++) {
            if (!FIELDS[i][1].equals("boolean")) {
                String suffix = CmpHelper.capitalize(FIELDS[i][0]);
                addMethod("get" + suffix, FIELDS[i][1], null, "return this." + FIELDS[i][0] + ";");
                addMethod("set" + suffix, "void", FIELDS[i][1], "this." + FIELDS[i][0] + " = value;");
            }
        }
        for (Iterator i = entityDescriptor.getCmpFields().iterator(); i.hasNext();) {
            String field = (String)i.next();
            generateCodeForCmpField(new CmpFieldCodeGenerator(field, CmpHelper.getCmpFieldType(field, entityDescriptor)));
        }
        for (Iterator i = entityDescriptor.getCmrFields().values().iterator(); i.hasNext();) {
            addCmrAccessors((RelationshipDescriptor)i.next());
        }
        Method[] methods = entityDescriptor.getBeanClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().startsWith("ejbSelect") && Modifier.isAbstract(methods[i].getModifiers())) {
                addSelectMethod(methods[i]);
            }
        }
    }

    /** An ejbSelect method runs the descriptor's query of its name with its arguments, through the persistence manager. */
    protected void addSelectMethod(Method select) {
        ReflectiveMethodDefinition method = new ReflectiveMethodDefinition();
        method.setName(select.getName());
        method.setReturnTypeClass(select.getReturnType());
        StringBuffer arguments = new StringBuffer();
        for (int i = 0; i < select.getParameterTypes().length; i++) {
            method.addArgument(select.getParameterTypes()[i], "arg" + i);
            arguments.append(i == 0 ? "arg" : ", arg").append(i);
        }
        addMethodExceptions(select, method);
        String type = select.getReturnType().getCanonicalName();
        method.addLine("return (" + type + ")this.getPersistenceManagerTopLink().executeSelect(\"" + select.getName() + "\", " + type
            + ".class, new Object[] {" + arguments + "});");
        definition.addMethod(method);
    }

    /** A public method with at most one argument, named value, and the given lines. */
    protected void addMethod(String name, String returnType, String argumentType, String... lines) {
        NonreflectiveMethodDefinition method = new NonreflectiveMethodDefinition();
        method.setName(name);
        method.setReturnType(returnType);
        if (argumentType != null) {
            method.addArgument(argumentType, "value");
        }
        for (int i = 0; i < lines.length; i++) {
            method.addLine(lines[i]);
        }
        definition.addMethod(method);
    }

    /**
     * The cmr accessors keep related beans in the field: the getter hands them out as client views
     * and the setter takes client views back, both through the persistence manager.
     */
    protected void addCmrAccessors(RelationshipDescriptor relationship) {
        String field = relationship.getSourceCmrFieldName();
        String suffix = CmpHelper.capitalize(field);
        String type = CmpHelper.getCmpFieldType(field, entityDescriptor).getCanonicalName();
        addMethod("get" + suffix, type, null, "return (" + type + ")this.getPersistenceManagerTopLink().getRelationship(this, \"" + field + "\");");
        String[] checks = relationship.isSourceMany()
            ? new String[] { "checkReadOnly(\"set" + suffix + "\", \"" + field + "\");", "checkTargetReadOnly(\"set" + suffix + "\", \"" + field + "\", \"" + relationship.getTargetBeanName() + "\");" }
            : new String[] { "checkReadOnly(\"set" + suffix + "\");", "checkTargetReadOnly(\"set" + suffix + "\", \"" + relationship.getTargetBeanName() + "\");" };
        addMethod("set" + suffix, "void", type, "PersistenceManagerBase pm = this.getPersistenceManagerTopLink();", "pm." + checks[0], "pm." + checks[1],
            "pm.setRelationship(this, \"" + field + "\", value);");
    }

    /** The working copy of this bean; a container's platform replaces it. */
    protected void addCloneMethod() {
        addMethod("__buildWorkingCloneTopLink", "Object", null, "return this.clone();");
    }

    protected void addClearFieldsForPoolingMethod() {
        clearFieldsForPoolingMethod = new NonreflectiveMethodDefinition();
        clearFieldsForPoolingMethod.setName("clearFieldsForPoolingTopLink");
        definition.addMethod(clearFieldsForPoolingMethod);
    }

    /** The cmp field's accessors, for an EJB 2.0 bean whose class declares them abstract. */
    protected void generateCodeForCmpField(CmpFieldCodeGenerator generator) {
        if (entityDescriptor.isEJB20()) {
            generator.addAccessors(this);
        }
    }

    /** The method definition declares the exceptions the method declares. */
    protected void addMethodExceptions(Method method, ReflectiveMethodDefinition methodDefinition) {
        Class[] exceptions = method.getExceptionTypes();
        for (int i = 0; i < exceptions.length; i++) {
            methodDefinition.addException(exceptions[i]);
        }
    }
}
