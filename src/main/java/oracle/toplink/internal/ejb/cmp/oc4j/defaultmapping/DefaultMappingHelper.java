package oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import oracle.toplink.exceptions.DefaultMappingException;
import oracle.toplink.internal.ejb.cmp.CmpEnvironment;
import oracle.toplink.internal.helper.ClassConstants;
import oracle.toplink.internal.helper.ConversionManager;
import oracle.toplink.internal.helper.Helper;
import oracle.toplink.internal.security.PrivilegedAccessHelper;
import oracle.toplink.internal.security.PrivilegedGetDeclaredFields;
import oracle.toplink.internal.security.PrivilegedGetDeclaredMethod;
import oracle.toplink.internal.security.PrivilegedGetField;
import oracle.toplink.internal.security.PrivilegedGetFieldType;
import oracle.toplink.internal.security.PrivilegedGetMethodReturnType;
import oracle.toplink.tools.schemaframework.FieldDefinition;

/**
 * <b>INTERNAL</b>
 */

public class DefaultMappingHelper {
    
    protected static DefaultMappingHelper instance;

    /**
     * Static, so the first call fills it for all helper instances in the class loader. Its size
     * comes from whichever naming generator made that call.
     */
    protected static volatile FieldDefinition lockingFieldDef;
    
    protected static String LOCKING_FIELD_NAME = "OPTVERSION";
    
    protected NamingGenerator namingGen;

    public DefaultMappingHelper(NamingGenerator namingGen) {
        this.namingGen = namingGen;
    }

    public FieldDefinition getLockingFieldDefinition() {    
        // Built lazily on first use and returned as the same instance afterwards.
        if (lockingFieldDef == null) {
            FieldDefinition fieldDef = new FieldDefinition();
            fieldDef.setType(Integer.class);
            fieldDef.setSize(namingGen.getTableFieldDefaultSize(fieldDef.getType()));
            fieldDef.setName(LOCKING_FIELD_NAME);
            lockingFieldDef = fieldDef;
        }
        return lockingFieldDef;
    }

    /**
     * Return a FieldDefinition instance for the given data.
     * Throws a DefaultMappingException if no getter or field
     * with the given name was found.
     * @param abstractBeanClass the bean class declaring the field
     * @param isEJB20 whether the field is accessed through a getter method
     * @param cmpField name of the field to return the FieldDefinition
     * instance for
     * @param isPrimaryKey flag to set the field definition to PRIMARY KEY
     * @param cmpFieldsMap the Hashtable that will store CMP-FieldDefinition
     * mappings
     */
    public FieldDefinition getCMPFieldDefinition(Class abstractBeanClass, boolean isEJB20, 
                                                String cmpField, boolean isPrimaryKey, 
                                                Hashtable cmpFieldsMap) {
        Class cmpFieldType = null;
        if (isEJB20) {
            // For EJB 2.0 the CMP type is the getter's return type. Without a matching getter the
            // lookup fails with getterNotFound.
            String getter = 
                namingGen.getGetterMethodName(cmpField);
            try {
                if (PrivilegedAccessHelper.shouldUsePrivilegedAccess()) {
                    try {
                        Method method = (Method) AccessController.doPrivileged(new PrivilegedGetDeclaredMethod(
                                                                                        abstractBeanClass, getter, null));
                        cmpFieldType = (Class) AccessController.doPrivileged(new PrivilegedGetMethodReturnType(method));
                    } catch (PrivilegedActionException ex) {
                        // The NoSuchMethodException is unwrapped and rethrown, so the privileged
                        // path and the direct path reach the same getterNotFound handler.
                        if (ex.getCause() instanceof NoSuchMethodException) {
                            throw (NoSuchMethodException)ex.getCause();
                        } else {
                            throw (RuntimeException)ex.getCause();
                        }
                    }
                } else {
                    cmpFieldType = PrivilegedAccessHelper.getMethodReturnType(Helper.getDeclaredMethod(abstractBeanClass, getter, null));
                }
            } catch (NoSuchMethodException noSuchMethodEx) {
                throw DefaultMappingException.getterNotFound(getter, 
                                                abstractBeanClass.getName());
            }
        } else {
            // pre-EJB 2.0 - the field itself is looked up
            try {
                if (PrivilegedAccessHelper.shouldUsePrivilegedAccess()) {
                    try {
                        Field field = (Field) AccessController.doPrivileged(new PrivilegedGetField(
                                                                              abstractBeanClass, cmpField, false));
                        cmpFieldType = (Class) AccessController.doPrivileged(new PrivilegedGetFieldType(field));
                    } catch (PrivilegedActionException ex) {
                        // The NoSuchFieldException is unwrapped and rethrown, so both lookup paths
                        // report fieldNotFound the same way.
                        if (ex.getCause() instanceof NoSuchFieldException) {
                            throw (NoSuchFieldException)ex.getCause();
                        } else {
                            throw (RuntimeException)ex.getCause();
                        }
                    }
                } else {
                    cmpFieldType = PrivilegedAccessHelper.getFieldType(PrivilegedAccessHelper.getField(abstractBeanClass, cmpField, false));
                }
            } catch (NoSuchFieldException noSuchFieldEx) {
                throw DefaultMappingException.fieldNotFound(cmpField, abstractBeanClass.getName());
            }
        }
        // use the wrapper class for primitive types
        if (cmpFieldType.isPrimitive()) {
            cmpFieldType = ConversionManager.getDefaultManager().getObjectClass(cmpFieldType);
        }
        FieldDefinition fieldDef = buildFieldDefinition(cmpField, cmpFieldType, isPrimaryKey);
        if (cmpFieldsMap != null) {
            // The map is keyed by the new FieldDefinition, and its value is the CMP field name it
            // came from.
            cmpFieldsMap.put(fieldDef, cmpField);
        }
        return fieldDef;
    }

    /**
     * Return a new field definition instance with the given data set.
     */
    protected FieldDefinition buildFieldDefinition(String fieldName, Class fieldType,
                                                   boolean isPrimaryKey) {
        FieldDefinition fieldDef = new FieldDefinition();
        fieldDef.setName(namingGen.getDefaultFieldName(fieldName));
        Class newFieldType;
        // Supported types are kept as they are, extended types are replaced by their mapped type,
        // and any other type becomes Byte[]. Size and sub-size are then derived from the resulting
        // type.
        if (namingGen.getSupportedJavaTypes().contains(fieldType)) {
            newFieldType = fieldType;
        } else if (namingGen.getExtendedJavaTypes().containsKey(fieldType)){
            newFieldType = (Class)namingGen.getExtendedJavaTypes().get(fieldType);
        } else {
            newFieldType = Byte[].class;
        }
        fieldDef.setType(newFieldType);
        fieldDef.setSize(namingGen.getTableFieldDefaultSize(newFieldType));
        fieldDef.setSubSize(namingGen.getTableFieldDefaultSubSize(newFieldType));
        fieldDef.setIsPrimaryKey(isPrimaryKey);
        return fieldDef;
    }

    /**
     * Return the primary key field name/names depending
     * whether its a single or compound pk.
     */
    public Collection getPrimaryKeyFields(EntityDescriptor entityDesc) {
        Collection pkFields = null;
        String pkFieldName = entityDesc.getPrimaryKeyFieldName();
        // A single primary key field named in the descriptor takes precedence over the Object
        // primary key check.
        if (pkFieldName != null) {
            // single pk
            pkFields = new ArrayList(1);
            pkFields.add(pkFieldName);
            return pkFields;
        }
        if (isUnknownPKFieldNeeded(entityDesc.getPrimaryKeyClass())) {
            // Object PK, generate unknown PK field
            pkFields = new ArrayList(1);
            // This element comes from the naming generator, not a String name.
            // getPrimaryKeyFieldDefinitions checks for an Object key first, so its loop never
            // reads it.
            pkFields.add(namingGen.getUnknownPKField());
            return pkFields;
        }            
        // compound pk
        Field[] pkFieldArray = null;
        if (PrivilegedAccessHelper.shouldUsePrivilegedAccess()) {
            try {
                pkFieldArray = (Field[]) AccessController.doPrivileged(new PrivilegedGetDeclaredFields(entityDesc.getPrimaryKeyClass()));
            } catch (PrivilegedActionException ex) {
                throw (RuntimeException)ex.getCause();
            }
        } else {
            pkFieldArray = PrivilegedAccessHelper.getDeclaredFields(entityDesc.getPrimaryKeyClass());
        }
        pkFields = new ArrayList(pkFieldArray.length);
        int count = 0;
        while (count < pkFieldArray.length) {
            Field pkField = pkFieldArray[count];
            // Only fields whose modifiers equal exactly PUBLIC are kept, so public static or
            // public final fields are skipped. List order follows reflection order and later sets
            // foreign key indices.
            if (pkField.getModifiers() == Modifier.PUBLIC) {
                pkFields.add(pkField.getName());
            }
            count++;
        }
        return pkFields;
    }

    /**
     * Return the primary key FieldDefinition instances.
     */
    public Collection getPrimaryKeyFieldDefinitions(EntityDescriptor entityDesc) {
        return getPrimaryKeyFieldDefinitions(entityDesc, null);
    }

    /**
     * Return the primary key FieldDefinition instances.
     */
    public Collection getPrimaryKeyFieldDefinitions(EntityDescriptor entityDesc,
                                                    Hashtable cmpFieldsMap) {
        // An Object primary key class short-circuits here, before getPrimaryKeyFields is
        // consulted.
        if (isUnknownPKFieldNeeded(entityDesc.getPrimaryKeyClass())) {
            // Object PK, generate unknown PK field
            return getUnknownPKFieldDefinition(entityDesc, cmpFieldsMap);
        }
        Collection pkFields = getPrimaryKeyFields(entityDesc);
        Collection pkFieldDefs = new ArrayList(pkFields.size());
        Iterator pkFieldIter = pkFields.iterator();
        while (pkFieldIter.hasNext()) {
            String pkField = (String)pkFieldIter.next();
            // Each key column takes its type from the bean class, not the primary key class, and
            // is flagged as primary key.
            pkFieldDefs.add(getCMPFieldDefinition(entityDesc.getBeanClass(), 
                            entityDesc.isEJB20(), pkField, true, cmpFieldsMap));
        }
        return pkFieldDefs;
    }

    /**
     * Return a FieldDefinition for a java.lang.Object primaryKeyClass.
     */
    public Collection getUnknownPKFieldDefinition(EntityDescriptor entityDesc,
                                                  Hashtable cmpFieldsMap) {
        Collection<FieldDefinition> pkFieldDefs = new ArrayList(1);

        // The fixed name still passes through the default field naming. Its type comes from
        // CmpEnvironment, not from any bean field.
        FieldDefinition fieldDef = buildFieldDefinition("tl_unknown_pk", 
                CmpEnvironment.UNKNOWN_PK_CLASS_FIELD_TYPE,
                true);
        if (cmpFieldsMap != null){
            // The map value is the fixed name, because no CMP field backs this column.
            cmpFieldsMap.put(fieldDef, "tl_unknown_pk");
        }
        pkFieldDefs.add(fieldDef);
        return pkFieldDefs;
    }

    /**
     * Return a new foreign key FieldDefinition instance
     * with the given data using the default naming standard given by
     * NamingGenerator.
     * @param pkFieldDef the FieldDefinition to copy the data from
     * @param beanName the bean's name in the EJB Jar
     * @param cmrFieldName the bean's CMR-field name
     * @param pkIndex index of the pk column used for this foreign key
     */
    public FieldDefinition getForeignKeyFieldDefinition(FieldDefinition pkFieldDef, 
                                                      String beanName, 
                                                      String cmrFieldName,
                                                      int pkIndex) {
        FieldDefinition fkFieldDef = new FieldDefinition();
        // Only the type is taken from the primary key column. Size and sub-size are recomputed
        // from the type defaults, and the name comes from the CMR field and index.
        fkFieldDef.setType(pkFieldDef.getType());
        fkFieldDef.setSize(namingGen.getTableFieldDefaultSize(fkFieldDef.getType()));
        fkFieldDef.setSubSize(namingGen.getTableFieldDefaultSubSize(fkFieldDef.getType()));
        fkFieldDef.setName(namingGen.getForeignKeyFieldName(cmrFieldName, pkIndex));
        return fkFieldDef;
    }

    /**
     * Return a Hashtable of all foreign key FieldDefinition instances
     * with the given data for the given collection of primary key
     * FieldDefinition instances using the default naming standard given by
     * NamingGenerator.
     * The hashtable will hold fk FieldDefinition instances with the associated
     * pk FieldDefinition instance as a key in the Hashtable. This allows
     * a fast look-up of FKs for PKs.
     * @param pkFieldDefs collection of pk FieldDefinition instances to
     * build the foreign key FieldDefinition instances from
     * @param beanName the bean's name in the EJB Jar
     * @param cmrField the bean's CMR-field name
     */
    public Hashtable getForeignKeyFieldDefinitions(Collection pkFieldDefs,
                                                   String beanName,
                                                   String cmrField) {
        Hashtable fkFieldDefs = new Hashtable(pkFieldDefs.size());
        // A single key column uses index 0, while compound keys count from 1. Three key columns,
        // for example, give indices 1, 2 and 3.
        int pkIndex = pkFieldDefs.size() == 1? 0: 1;
        Iterator pkFieldDefIter = pkFieldDefs.iterator();
        while (pkFieldDefIter.hasNext()) {
            FieldDefinition pkFieldDef = (FieldDefinition)pkFieldDefIter.next();
            FieldDefinition fkFieldDef = getForeignKeyFieldDefinition(pkFieldDef, beanName, cmrField, pkIndex);
            // Keyed by the primary key FieldDefinition, so each key column maps to exactly one
            // foreign key column.
            fkFieldDefs.put(pkFieldDef, fkFieldDef);
            pkIndex++;
        }
        return fkFieldDefs;
    }


    /**
     * Return a new foreign key FieldDefinition instance
     * with the given data using the relation table naming standard given by
     * NamingGenerator.
     * @param pkFieldDef the FieldDefinition to copy the data from
     * @param entityDesc EntityDescriptor instance of the parent entity
     * descriptor
     */
    public FieldDefinition getRelationTableForeignKeyFieldDefinition(FieldDefinition pkFieldDef,
                                                                    EntityDescriptor entityDesc) {
        FieldDefinition fkFieldDef = new FieldDefinition();
        fkFieldDef.setType(pkFieldDef.getType());
        fkFieldDef.setSize(namingGen.getTableFieldDefaultSize(fkFieldDef.getType()));
        fkFieldDef.setSubSize(namingGen.getTableFieldDefaultSubSize(fkFieldDef.getType()));
        // A relation table column is named from the bean name and the primary key column name, not
        // from a CMR field.
        fkFieldDef.setName(namingGen.getRelationTableForeignKeyFieldDefinition(entityDesc.getBeanName(),
                                                                             pkFieldDef.getName()));
        return fkFieldDef;
    }

    // helper methods

    public static boolean isUnknownPKFieldNeeded(Class pkClass) {
        // Identity comparison, so only java.lang.Object itself needs a generated key; any other
        // class, subclasses included, does not.
        return (pkClass == ClassConstants.Object_Class);
    }
}
