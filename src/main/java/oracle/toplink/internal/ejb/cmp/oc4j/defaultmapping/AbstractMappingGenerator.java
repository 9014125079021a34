package oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import java.util.Collection;

import oracle.toplink.descriptors.ClassDescriptor;

/**
 * <b>INTERNAL</b>
 */
public abstract class AbstractMappingGenerator {

    // the original EJB descriptor
    protected EntityDescriptor srcEntityDesc;
    protected ClassDescriptor tlDesc;
    /**
     * Primary key columns of the source bean's table, in the order the helper built them; foreign
     * key column numbering follows this order.
     */
    protected Collection pkFieldDefs;

    protected DefaultMappingHelper helper;
    protected NamingGenerator namingGen;

    /**
     * Constructor.
     * @param srcEntityDesc the original EJB descriptor
     * @param tlDesc the TopLink descriptor to build the mapping for
     * @param pkFieldDefs collection of the table FieldDefinitions that
     * compose the primary key of the EJB bean
     * @param namingGen instance of NamingGenerator
     */
    public AbstractMappingGenerator(EntityDescriptor srcEntityDesc,
                                    ClassDescriptor tlDesc, 
                                    Collection pkFieldDefs,
                                    NamingGenerator namingGen) {
        this.srcEntityDesc = srcEntityDesc;
        this.tlDesc = tlDesc;
        this.pkFieldDefs = pkFieldDefs;
        this.namingGen = namingGen;
        // The helper shares this naming generator, so the field and column names it builds follow
        // the same naming rules as the subclass's own names.
        this.helper = new DefaultMappingHelper(namingGen);
    }
    
    /**
     * Return the entity class for the given bean name in the EJB Jar file.
     */
    public Class getEntityClassForBeanName(EntityDescriptor originalDescriptor, String beanName) {
        // Resolves the bean's descriptor first, then returns its bean class.
        return getEntityDescriptorForBeanName(originalDescriptor, beanName).getBeanClass();
    }

    
    
    /**
     * Return the entity descriptor for the given bean name in the EJB Jar file.
     */
    public EntityDescriptor getEntityDescriptorForBeanName(EntityDescriptor originalDescriptor, String beanName) {
        // Beans are looked up by name in the map that originalDescriptor holds for all beans of
        // the jar, not only in the bean itself.
        return (EntityDescriptor) originalDescriptor.getEntityDescriptors().get(beanName);
    }
    
    /**
     * Subclasses need to implement this method and take whatever
     * action is necessary to build the mapping.  It is expected that
     * subclasses take the values in their instance vars and add
     * a new mapping to tlDesc.
     */
    public abstract void generate();

}
