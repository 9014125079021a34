package oracle.toplink.internal.ejb.cmp.oc4j;

import com.oracle.server.ejb.persistence.pm.CmpEntityContext;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.Iterator;
import java.util.Vector;

import javax.ejb.EntityContext;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.internal.ejb.cmp.CmpHelper;
import oracle.toplink.internal.ejb.cmp.ProjectDeployment;
import oracle.toplink.internal.ejb.cmp.api.EntityDescriptor;
import oracle.toplink.internal.ejb.cmp.codegen.CMPCodeGenHelper;
import oracle.toplink.internal.ejb.cmp.codegen.CmpCodeGenPlatform;
import oracle.toplink.internal.ejb.cmp.codegen.CmpFieldCodeGenerator;
import oracle.toplink.internal.identitymaps.CacheKey;
import oracle.toplink.internal.indirection.BasicIndirectionPolicy;
import oracle.toplink.internal.security.PrivilegedAccessHelper;
import oracle.toplink.internal.security.PrivilegedGetMethod;
import oracle.toplink.mappings.DatabaseMapping;
import oracle.toplink.mappings.ForeignReferenceMapping;
import oracle.toplink.tools.codegen.ClassDefinition;
import oracle.toplink.tools.codegen.NonreflectiveMethodDefinition;
import oracle.toplink.tools.codegen.ReflectiveAttributeDefinition;
import oracle.toplink.tools.codegen.ReflectiveMethodDefinition;

/**
 *
 *<b>Purpose</b>: The class generates an OC4J specific CmpEntityBean
 * implementation class.
 *<b>Description</b>:
 * This class modifies the standard class model for the entitybean to contain
 * the methods OC4J requires of a CmpEntityBean.
 *
 */
public class Oc4jCodeGenPlatform extends CmpCodeGenPlatform {
    // Kept as a field so that lines can be added to it while
    // iterating over the mappings
    NonreflectiveMethodDefinition copyAttributesMethod;

    public Oc4jCodeGenPlatform(ProjectDeployment projDep, EntityDescriptor entityDesc) {
        super(projDep, entityDesc);
    }

    /**
     * Set the package name of the new EJB we are creating.  OC4J bean class
     * will be in the same package as the one from which we are extending.
     */
    protected void setPackageName() {
    //Do nothing.  Bean is in the same package as the user-implemented one from which we extend
    }

    /**
     * Add the required import statements for the bean.
     * Specifically, import the CmpEntityBean and CmpEntityContext interfaces
     * that Oc4j requires in the EJB model.
     */
    @Override
    protected void addImportStatements() {
        super.addImportStatements();
        ClassDefinition clsDef = getDefinition();
        clsDef.addImport("oracle.toplink.internal.ejb.cmp.oc4j.Oc4jEJBFactory");
        clsDef.addImport("com.oracle.server.ejb.persistence.pm.CmpEntityBean");
        clsDef.addImport("com.oracle.server.ejb.persistence.pm.CmpEntityContext");
        clsDef.addImport("oracle.toplink.internal.descriptors.TopLinkEntity");
    }

    /**
     * Add a declaration that the bean implementation class implements
     * both the CMP bean interface and the TopLinkEntity interface
     */
    @Override
    protected void addInterfaces() {
        super.addInterfaces();
        getDefinition().addInterface("CmpEntityBean");
        // Add TopLinkEntity interface to generated class
        getDefinition().addInterface("TopLinkEntity");
    }

    /**
     * Generate the required bean methods including CMP bean interface methods
     */
    @Override
    protected void addMethods() {
        // copyAttributesTopLink is created first because the mapping pass at the end appends lines
        // to it. Calling that pass before addCopyAttributesMethod() would fail on a null
        // definition.
        addCopyAttributesMethod();
        addOc4jInterfaceMethods();
        addCacheKeyMethods();
        addPKVectorMethods();
        super.addMethods();
        // The mapping pass runs after super.addMethods() and appends to the init and clear field
        // methods as well.
        iterateMappingsToAmendMethods();
    }

    /**
     * Generate the default + user ejb bean attributes
     */
    @Override
    protected void addAttributes() {
        super.addAttributes();

        // need to add an attribute for the cache key
        ReflectiveAttributeDefinition cacheKeyAttr;
        ReflectiveAttributeDefinition pkAttr;

        cacheKeyAttr = new ReflectiveAttributeDefinition();
        // This name must match the one used in the bodies of the generated cache key accessors.
        cacheKeyAttr.setName("_persistence_cacheKey");
        cacheKeyAttr.setType(CacheKey.class);
        getDefinition().addAttribute(cacheKeyAttr);

        pkAttr = new ReflectiveAttributeDefinition();
        // This name must match the one used in the bodies of the generated PK vector accessors.
        pkAttr.setName("_persistence_pkVector");
        pkAttr.setType(Vector.class);
        getDefinition().addAttribute(pkAttr);
    }

    /**
     * Generates the method that builds a working copy clone: a bean is allocated
     * from the factory for the key of this bean and the attributes are copied to it.
     */
    protected void addCloneMethod() {
        ReflectiveMethodDefinition methDef; //Re-usable & modified from method to method

        methDef = new ReflectiveMethodDefinition();
        methDef.setName("__buildWorkingCloneTopLink");
        methDef.setReturnType("Object");

        methDef.addLine("TopLinkCmpEntity clone = null;");
        methDef.addLine("Oc4jEJBFactory factory =    (Oc4jEJBFactory)this.getPersistenceManagerTopLink().getEJBFactory();");
        // The clone is allocated from the factory under this bean's own key. It is flagged as a
        // working copy, not an original, before attributes are copied into it.
        methDef.addLine("Object pk = factory.createKeyUsingBean(this);");
        methDef.addLine("clone = factory.allocateBean(pk);");
        methDef.addLine("clone.setIsOriginalTopLink(false);");
        methDef.addLine("clone.setIsWorkingCopyCloneTopLink(true);");
        methDef.addLine("this.copyAttributesTopLink(clone);");
        methDef.addLine("return clone;");

        getDefinition().addMethod(methDef);
    }

    /**
    * Allow the ejb to manage and store its cache key.
     */
    protected void addCacheKeyMethods() {
        ReflectiveMethodDefinition getMethod = new ReflectiveMethodDefinition();

        getMethod.setName("_persistence_getCacheKey");
        getMethod.setReturnTypeClass(CacheKey.class);
        getMethod.addLine("return this._persistence_cacheKey;");
        getDefinition().addMethod(getMethod);

        ReflectiveMethodDefinition setMethod = new ReflectiveMethodDefinition();
        setMethod.setName("_persistence_setCacheKey");
        setMethod.setReturnType("void");
        setMethod.addArgument(CacheKey.class, "key");
        setMethod.addLine("this._persistence_cacheKey = key;");
        getDefinition().addMethod(setMethod);
    }

    /**
    * Generates the getter and setter for the cached PKVector.
     */
    protected void addPKVectorMethods() {
        ReflectiveMethodDefinition getMethod = new ReflectiveMethodDefinition();

        getMethod.setName("_persistence_getPKVector");
        getMethod.setReturnTypeClass(Vector.class);
        getMethod.addLine("return this._persistence_pkVector;");
        getDefinition().addMethod(getMethod);

        ReflectiveMethodDefinition setMethod = new ReflectiveMethodDefinition();
        setMethod.setName("_persistence_setPKVector");
        setMethod.setReturnType("void");
        setMethod.addArgument(Vector.class, "key");
        setMethod.addLine("this._persistence_pkVector = key;");
        getDefinition().addMethod(setMethod);
    }

    /**
     * Generates a copyAttributesTopLink which starts by copying the cache key
     * to the clone.  The remaining lines are added while iterating over the mappings.
     */
    protected void addCopyAttributesMethod() {
        //Set as a class-level method so that we can amend it as we iterate
        //over all the mappings
        copyAttributesMethod = new NonreflectiveMethodDefinition();

        copyAttributesMethod.setName("copyAttributesTopLink");
        copyAttributesMethod.setReturnType("void");
        copyAttributesMethod.addArgument("Object", "copy");
        // The generated method casts its argument to the concrete class, so passing any other type
        // fails at runtime with a ClassCastException.
        copyAttributesMethod.addLine(getConcreteClassName() +" clone = ("+getConcreteClassName()+")copy;");

        // The cache key line comes first. Direct-to-field assignments are appended later, one per
        // mapping, by the mapping pass.
        copyAttributesMethod.addLine("clone._persistence_setCacheKey(this._persistence_getCacheKey());");
        getDefinition().addMethod(copyAttributesMethod);
    }

    /**
     * Iterate over the mappings of the descriptor and its parents, adding lines to
     * copyAttributesTopLink(Object) for direct-to-field mappings, to the init fields
     * method for foreign reference mappings that are not CMR fields, and to the
     * clear fields method for every mapping.
     */
    protected void iterateMappingsToAmendMethods() {
        ClassDescriptor descriptor = getDescriptor();

        // Walks this descriptor, then each parent up the inheritance chain, and stops at the first
        // descriptor that is not a child. Each parent's descriptor must be registered in the
        // project under its parent class.
        do {
            Iterator i = descriptor.getMappings().iterator();
            while (i.hasNext()) {
                DatabaseMapping mapping = (DatabaseMapping)i.next();
                String attributeName = mapping.getAttributeName();

                if (mapping.isDirectToFieldMapping()) {
                    // Only direct-to-field mappings are copied here, by plain field assignment.
                    // Reference mappings get no copy line.
                    copyAttributesMethod.addLine("clone." + attributeName + " = this." + attributeName + ";");
                }

                // CMR fields are skipped here, so only non-CMR references get an initializer line.
                if (mapping.isForeignReferenceMapping() && 
                      (!getEntityDescriptor().getCmrFields().containsKey(attributeName))) {
                    String initString = null;
            
                    //We need to initialise our indirection policy and its value holder
                    ForeignReferenceMapping frMapping = (ForeignReferenceMapping)mapping;
                    // This is an exact class comparison, so a subclass of BasicIndirectionPolicy
                    // takes the non-indirection branch.
                    if (frMapping.usesIndirection() && 
                      frMapping.getIndirectionPolicy().getClass() == BasicIndirectionPolicy.class) {
                        if (frMapping.isCollectionMapping()) {
                            // A collection behind basic indirection starts as a ValueHolder
                            // wrapping an empty container of the policy's container class.
                            initString = "new oracle.toplink.indirection.ValueHolder("
                                         +"new "+frMapping.getContainerPolicy().getContainerClassName()+"()"
                                         +")";
                        } else {
                            initString = "new oracle.toplink.indirection.ValueHolder()";
                        }
                    } else {
                        if (frMapping.isCollectionMapping()) {
                            if(getEntityDescriptor().isEJB20() && getEntityDescriptor().getCmrFields().containsKey(attributeName)) {
                                initString = 
                                    "new " + 
                                    	CMPCodeGenHelper.generateCollectionName(getEntityDescriptor().getBeanName(), attributeName) + "(this, 5)";
                            } else {
                                // A collection without indirection starts as an empty container. A
                                // single reference without indirection gets no init line, because
                                // initString stays null.
                                initString = "new "+frMapping.getContainerPolicy().getContainerClass().getName() + "()";
                            }
                        }
                    }

                    if (initString != null) {
                        initFieldsForCreateMethod.addLine("this."+attributeName + " = "+ initString + ";");
                    }
                }

                // Reset the field to the default value of its type
                String clearString = "null";
                Class attributeType = CmpHelper.getCmpFieldType(attributeName, getEntityDescriptor());
                if (attributeType.isPrimitive()) {
                    if (attributeType == Boolean.TYPE) {
                        clearString = "false";
                    } else if (attributeType == Byte.TYPE || attributeType == Character.TYPE) {
                        clearString = "0x00";
                    } else if (attributeType == Double.TYPE) {
                        clearString = "0.0";
                    } else {
                        clearString = "0";
                    }
                }
                clearFieldsForPoolingMethod.addLine("this." + attributeName + " = " + clearString + ";");
            }

            //If this a child descriptor, we need to generate mappings for
            //parent descriptor too
            if (descriptor.isChildDescriptor()) {
                // Continue with the parent's mappings so that inherited fields are also copied,
                // initialized and cleared.
                descriptor = (ClassDescriptor)getProject().getDescriptors().get(
                        descriptor.getInheritancePolicy().getParentClass());
            } else {
                break;
            }
        } while (true);
    }

    /**
    * Internal method.
     * Adds the OC4J specific fields to be cleared when the bean is pooled.
     */
    @Override
    protected void addClearFieldsForPoolingMethod() {
        super.addClearFieldsForPoolingMethod();

        if(getEntityDescriptor().hasUnknownPrimaryKey()) {
            // This line is emitted only for beans with an unknown primary key.
            clearFieldsForPoolingMethod.addLine("this.tl_unknown_pk = null;");
        }

        if(getEntityDescriptor().isEJB20()) {
            clearFieldsForPoolingMethod.addLine("this._persistence_fetchGroup = null;");
        }

        if(getEntityDescriptor().isEJB20()) {
            clearFieldsForPoolingMethod.addLine("this.__toplinkChangeListener = null;");
        }

        //Clear the associatedTransactionTopLink field
        clearFieldsForPoolingMethod.addLine("this.associatedTransactionTopLink = null;");
    }


    /**
    * Invoked for each CMP field; lets the field generator amend the
    * clear fields and init fields methods.
     */
    @Override
    protected void generateCodeForCmpField(CmpFieldCodeGenerator generators) {
        super.generateCodeForCmpField(generators);
        // The field generator amends both methods after the superclass has generated code for the
        // field.
        generators.amendClearFieldsForPoolingMethod(clearFieldsForPoolingMethod);
        generators.amendInitFieldsForCreateMethod(initFieldsForCreateMethod);
    }

    /**
    * Methods for implementing CmpEntityBean.
    * Note- the generated setEntityContext method calls super, so the
    * user's implementation is still invoked.
     */
    protected void addOc4jInterfaceMethods() {
        ClassDefinition clsDef = getDefinition();

        // EntityContext getters under both names
        ReflectiveMethodDefinition getContextMethod = new ReflectiveMethodDefinition();
        // The same body is generated under two names. Both must return the same context.
        getContextMethod.setName("oc4j_getEJBContext");
        getContextMethod.setReturnType("CmpEntityContext");
        getContextMethod.addLine("return (CmpEntityContext)this.getEntityContextTopLink();");
        clsDef.addMethod(getContextMethod);

        getContextMethod = new ReflectiveMethodDefinition();
        getContextMethod.setName("__getEJBContext");
        getContextMethod.setReturnType("CmpEntityContext");
        getContextMethod.addLine("return (CmpEntityContext)this.getEntityContextTopLink();");
        clsDef.addMethod(getContextMethod);

        // OC4J entity context accessors
        ReflectiveMethodDefinition setContextMethod = new ReflectiveMethodDefinition();
        // Both setters store the context the same way, so either name can be called.
        setContextMethod.setName("oc4j_setEJBContext");
        setContextMethod.addArgument(CmpEntityContext.class, "ctx");
        setContextMethod.addLine("this.setEntityContextTopLink(ctx);");
        clsDef.addMethod(setContextMethod);

        setContextMethod = new ReflectiveMethodDefinition();
        setContextMethod.setName("__setEJBContext");
        setContextMethod.addArgument(CmpEntityContext.class, "ctx");
        setContextMethod.addLine("this.setEntityContextTopLink(ctx);");
        clsDef.addMethod(setContextMethod);

        ReflectiveMethodDefinition setEntityContextMethod = new ReflectiveMethodDefinition();
        setEntityContextMethod.setName("setEntityContext");

        // A failed lookup is ignored. The generated setEntityContext then declares no exceptions,
        // and generation continues.
        try {
            //This creates an instance of method
            //so we can add exceptions
            Class[] args = { EntityContext.class };
            Method method = null;
            // When privileged access is required, the lookup runs inside
            // AccessController.doPrivileged.
            if (PrivilegedAccessHelper.shouldUsePrivilegedAccess()){
                method = (Method)AccessController.doPrivileged(new PrivilegedGetMethod(getEntityDescriptor().getBeanClass(), "setEntityContext", args, false));
            } else {
                method = PrivilegedAccessHelper.getMethod(getEntityDescriptor().getBeanClass(), "setEntityContext", args, false);
            }
            addMethodExceptions(method, setEntityContextMethod);
        } catch (Exception exception) {
            //Do nothing
        }
        setEntityContextMethod.addArgument(EntityContext.class, "ctx");
        // The context is stored before the user's implementation is called through super, so the
        // generated getters already return ctx while that code runs.
        setEntityContextMethod.addLine("this.setEntityContextTopLink(ctx);");
        setEntityContextMethod.addLine("super.setEntityContext(ctx);");
        clsDef.addMethod(setEntityContextMethod);

        ReflectiveMethodDefinition isReadOnlyMethod = new ReflectiveMethodDefinition();
        isReadOnlyMethod.setName("oc4j_isReadOnly");
        isReadOnlyMethod.setReturnType("boolean");
        // The read-only flag is read at generation time and written into the class as a literal. A
        // later change to the descriptor does not affect a class that has already been generated.
        isReadOnlyMethod.addLine("return "+ getEntityDescriptor().getDescriptor().shouldBeReadOnly()+";");
        clsDef.addMethod(isReadOnlyMethod);

        // Same read-only flag under the name isReadOnly
        isReadOnlyMethod = new ReflectiveMethodDefinition();
        isReadOnlyMethod.setName("isReadOnly");
        isReadOnlyMethod.setReturnType("boolean");
        isReadOnlyMethod.addLine("return "+ getEntityDescriptor().getDescriptor().shouldBeReadOnly()+";");
        clsDef.addMethod(isReadOnlyMethod);
    }
}
