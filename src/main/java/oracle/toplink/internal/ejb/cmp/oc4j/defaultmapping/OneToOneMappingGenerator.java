/*
 * Builds a TopLink one-to-one mapping for a container-managed relationship and adds it to the
 * class descriptor. The foreign key column pairs come from the target entity's primary key
 * definitions and the source role's cmr field. The foreign key definitions it generates are kept
 * in fields, so callers read them through the getters after generate has run. Synthetic
 * relationships get no mapping, and the source definitions stay unset for them.
 */
package oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;
import com.oracle.server.ejb.persistence.deployment.RelationshipDescriptor;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.mappings.OneToOneMapping;
import oracle.toplink.tools.schemaframework.FieldDefinition;

public class OneToOneMappingGenerator extends AbstractRelationMappingGenerator
{
    protected Collection fkFieldDefs;
    protected Collection targFkDefs;

    public OneToOneMappingGenerator(EntityDescriptor srcEntityDesc,
            ClassDescriptor tlDescriptor, RelationshipDescriptor relationshipDesc,
            Collection pkFieldDefs, NamingGenerator namingGen)
    {
        super(srcEntityDesc, tlDescriptor, relationshipDesc, pkFieldDefs, namingGen);
    }

    public void generate()
    {
        // The target key is built before the synthetic check, so a synthetic relationship still
        // gets its target key definitions even though it gets no mapping.
        if (isTargetForeignKeyRequired()){
            buildTargetForeignKeyField();
        }
        if (relationshipDesc.isSynthetic()) {
            return;
        }
        
        // new TopLink one-to-one mapping with relation cmr-field name
        OneToOneMapping oneToOneMapping = new OneToOneMapping();

        // set relation cmr-field name
        oneToOneMapping.setAttributeName(srcRole.getCmrFieldName());

        // set the target class
        oneToOneMapping.setReferenceClass(targEntityDesc.getBeanClass());

        // set default always enable indirection
        oneToOneMapping.setUsesIndirection(true);

        // set relationship partner attribute name
        oneToOneMapping.setRelationshipPartnerAttributeName(
            getRelationshipPartnerAttributeName());

        // add all relation foreign key field names
        buildOneToOneMappingForeignKeyFieldMap(oneToOneMapping);

        // set it in the descriptor
        tlDesc.addMapping(oneToOneMapping);
    }

    /**
     * Pairs each target primary key column with a generated source foreign key column, each
     * qualified by its entity's default table name.
     */
    public void buildOneToOneMappingForeignKeyFieldMap(
        OneToOneMapping oneToOneMapping)
    {
        String srcTblName = namingGen.getDefaultTableName(srcEntityDesc);
        String targTblName = namingGen.getDefaultTableName(targEntityDesc);

        Collection targPkFieldDefs = 
            helper.getPrimaryKeyFieldDefinitions(targEntityDesc);

        // The local Hashtable shadows the field of the same name and is keyed by the target
        // primary key definitions, so the field is set explicitly at the end.
        Hashtable fkFieldDefs = helper.getForeignKeyFieldDefinitions(
            targPkFieldDefs, targEntityDesc.getBeanName(), 
            srcRole.getCmrFieldName());

        for (Iterator keyFieldDefIter = targPkFieldDefs.iterator();
            keyFieldDefIter.hasNext();)
        {
            FieldDefinition targPkFieldDef = (FieldDefinition)
                keyFieldDefIter.next();
            // The source column definition is found by using the target key definition itself as
            // the map key.
            FieldDefinition fkFieldDef = (FieldDefinition)
                fkFieldDefs.get(targPkFieldDef);
            String srcFkField = getForeignKeyFieldString(srcTblName, fkFieldDef);
            String targFkField = getForeignKeyFieldString(targTblName,
                targPkFieldDef);
            // Each pair means a source table column refers to a target table column, so a
            // two-column target key yields two pairs in this mapping.
            oneToOneMapping.addForeignKeyFieldName(srcFkField, targFkField);
        }

        // Kept as the map's values view for getForeignKeyDefinitions.
        this.fkFieldDefs = fkFieldDefs.values();
    }

    /**
     * Builds only target-side key definitions, named from the target bean name and the target
     * role's cmr field, and adds no mapping.
     */
    public void buildTargetForeignKeyField(){
        String targetFKField = namingGen.getUniDirectionTargetForeignKeyString(targEntityDesc.getBeanName(), targRole.getCmrFieldName());
        targFkDefs = helper.getForeignKeyFieldDefinitions(helper.getPrimaryKeyFieldDefinitions(targEntityDesc),
                       targEntityDesc.getBeanName(), targetFKField).values();
    }

    /**
     * Null until buildOneToOneMappingForeignKeyFieldMap has run, which generate skips for
     * synthetic relationships.
     */
    public Collection getForeignKeyDefinitions(){
        return fkFieldDefs;
    }

    /**
     * Null unless generate found a target foreign key required.
     */
    public Collection getTargetForeignKeyDefinitions(){
        return targFkDefs;
    }
}
