package oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;
import com.oracle.server.ejb.persistence.deployment.RelationshipDescriptor;
import com.oracle.server.ejb.persistence.deployment.RelationshipRoleDescriptor;

import java.util.Collection;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.tools.schemaframework.FieldDefinition;

/**
 * <b>INTERNAL</b>
 */

public abstract class AbstractRelationMappingGenerator extends AbstractMappingGenerator {


    protected RelationshipDescriptor relationshipDesc;
    protected RelationshipRoleDescriptor srcRole;
    protected RelationshipRoleDescriptor targRole;
    protected EntityDescriptor targEntityDesc;

    /**
     * Constructor
     * @param sourceEntityDesc the original EJB descriptor
     * @param tlDesc the TopLink descriptor to build the mapping for
     * @param relationshipDesc the relationship descriptor for which
     * the mapping is to be built
     * @param primaryKeyFieldDefinitions collection of FieldDefinitions 
     * of the source entity's primary key columns
     * @param namingGen instance of NamingGenerator
     */
    public AbstractRelationMappingGenerator(EntityDescriptor sourceEntityDesc,
                                            ClassDescriptor tlDesc, 
                                            RelationshipDescriptor relationshipDesc,
                                            Collection primaryKeyFieldDefinitions, 
                                            NamingGenerator namingGen) {
        super(sourceEntityDesc, tlDesc, primaryKeyFieldDefinitions, namingGen);
        this.relationshipDesc = relationshipDesc;
        this.srcRole = relationshipDesc.getSourceRole();
        this.targRole = relationshipDesc.getTargetRole();
        // The target bean is resolved by the target role's bean name through the source
        // descriptor's bean map, so both roles must belong to the same jar.
        this.targEntityDesc = getEntityDescriptorForBeanName(sourceEntityDesc, targRole.getBeanName());
    }

    /**
     * Build the table qualified field name
     */
    public String getForeignKeyFieldString(String tableName, FieldDefinition keyFieldDefinition) {
        // Capacity is the exact result length including the dot, e.g. table "EMP" and column "ID"
        // give "EMP.ID", 3 + 2 + 1 = 6 characters.
        StringBuffer keyFieldString = new StringBuffer(tableName.length() + keyFieldDefinition.getName().length() + 1);
        keyFieldString.append(tableName);
        keyFieldString.append(".");
        keyFieldString.append(keyFieldDefinition.getName());
        return keyFieldString.toString();
    }

    /**
     * Return whether the bean is self-referencing.
     */
    public boolean isBeanSelfReferencing() {
        // Self-reference is decided only by equal bean names on both roles.
        return srcRole.getBeanName().equals(targRole.getBeanName());
    }
    
    /**
     * Return whether the relationship is bidirectional.
     */
    public boolean isBidirectional() {
        return relationshipDesc.isBidirectional();
    }

    /**
     * Return the entity relationship partner class-attribute. <BR>
     * 
     * @return the entity relationship partner attribute name for bidirectional
     *         mappings, otherwise return null for unidirectional mappings.
     */
    public String getRelationshipPartnerAttributeName() {
        if (relationshipDesc.isBidirectional()) {
            // The partner attribute is the target role's CMR field; a unidirectional relationship
            // has no partner, so callers must handle null.
            return targRole.getCmrFieldName();
        } else {
            return null;
        }
    }

    /**
     * Return whether a target foreign key is required, which is the case
     * for synthetic relationships where the source role is many and the
     * target role is not.
     */
    public boolean isTargetForeignKeyRequired() {
        // All three conditions must hold: a synthetic relationship, a many source role and a
        // single-valued target role. Any other combination reports false.
        return relationshipDesc.isSynthetic() && srcRole.isMany() && !targRole.isMany();
    }

}
