package oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;
import com.oracle.server.ejb.persistence.deployment.RelationshipDescriptor;
import com.oracle.server.ejb.persistence.deployment.RelationshipRoleDescriptor;

import java.util.Collection;
import java.util.Iterator;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.indirection.EJBIndirectList;
import oracle.toplink.mappings.ManyToManyMapping;
import oracle.toplink.tools.schemaframework.FieldDefinition;
import oracle.toplink.tools.schemaframework.TableDefinition;

/**
 * Generates the TopLink many-to-many mapping for a CMR field whose roles are both many: a relation
 * table holds one row per related pair, with the source bean's key columns and the target bean's.
 * Both sides of a relationship share the table; the side generated second finds its definition
 * kept by the naming generator and only reads it, so no row is written twice.
 */
public class ManyToManyMappingGenerator extends AbstractRelationMappingGenerator
{
  public ManyToManyMappingGenerator(EntityDescriptor srcEntityDesc, ClassDescriptor tlDescriptor, RelationshipDescriptor relationshipDesc, Collection pkFieldDefs, NamingGenerator namingGen)
  {
    super(srcEntityDesc, tlDescriptor, relationshipDesc, pkFieldDefs, namingGen);
  }

  public void generate()
  {
    // No mapping is added for a synthetic relationship.
    if (relationshipDesc.isSynthetic())
    {
      return;
    }
    String relationTblName = getRelationTableName();
    ManyToManyMapping manyToManyMapping = new ManyToManyMapping();
    manyToManyMapping.setAttributeName(srcRole.getCmrFieldName());
    manyToManyMapping.setReferenceClass(targEntityDesc.getBeanClass());
    manyToManyMapping.setRelationshipPartnerAttributeName(getRelationshipPartnerAttributeName());
    manyToManyMapping.useTransparentCollection();
    manyToManyMapping.useCollectionClass(EJBIndirectList.class);
    manyToManyMapping.setRelationTableName(relationTblName);
    manyToManyMapping.setIsReadOnly(namingGen.getRelationTableDefinitions().containsKey(relationTblName));

    TableDefinition relationTblDef = new TableDefinition();
    relationTblDef.setName(relationTblName);
    String srcTblName = namingGen.getDefaultTableName(srcEntityDesc);
    for (Iterator i = pkFieldDefs.iterator(); i.hasNext();)
    {
      FieldDefinition pkFieldDef = (FieldDefinition) i.next();
      FieldDefinition fkFieldDef = getRelationTableKeyField(pkFieldDef, srcEntityDesc, srcRole);
      relationTblDef.addField(fkFieldDef);
      manyToManyMapping.addSourceRelationKeyFieldName(getForeignKeyFieldString(relationTblName, fkFieldDef), getForeignKeyFieldString(srcTblName, pkFieldDef));
    }
    String targTblName = namingGen.getDefaultTableName(targEntityDesc);
    for (Iterator i = helper.getPrimaryKeyFieldDefinitions(targEntityDesc).iterator(); i.hasNext();)
    {
      FieldDefinition pkFieldDef = (FieldDefinition) i.next();
      FieldDefinition fkFieldDef = getRelationTableKeyField(pkFieldDef, targEntityDesc, targRole);
      relationTblDef.addField(fkFieldDef);
      manyToManyMapping.addTargetRelationKeyFieldName(getForeignKeyFieldString(relationTblName, fkFieldDef), getForeignKeyFieldString(targTblName, pkFieldDef));
    }
    namingGen.addRelationTableDefinition(relationTblName, relationTblDef);
    tlDesc.addMapping(manyToManyMapping);
  }

  /**
   * Both sides get the same name: the two bean names, or for a bean related to itself, the bean
   * and its CMR field (the lexically smaller of the two when bidirectional).
   */
  protected String getRelationTableName()
  {
    if (!isBeanSelfReferencing())
    {
      return namingGen.getRelationTableName(srcEntityDesc, targEntityDesc);
    }
    return isBidirectional()
      ? namingGen.getSelfReferencingBiDirectionalRelationTableName(srcEntityDesc, srcRole.getCmrFieldName(), targRole.getCmrFieldName())
      : namingGen.getSelfReferencingRelationTableName(srcEntityDesc, srcRole.getCmrFieldName());
  }

  /**
   * The relation table column for one key column of a role's bean, named from the bean; for a bean
   * related to itself, from the role's CMR field when it has one, so the two roles' columns differ.
   */
  protected FieldDefinition getRelationTableKeyField(FieldDefinition pkFieldDef, EntityDescriptor entityDesc, RelationshipRoleDescriptor role)
  {
    FieldDefinition fkFieldDef = helper.getRelationTableForeignKeyFieldDefinition(pkFieldDef, entityDesc);
    if (isBeanSelfReferencing() && role.getCmrFieldName() != null)
    {
      fkFieldDef.setName(namingGen.getRelationTableForeignKeyFieldDefinition(role.getCmrFieldName(), pkFieldDef.getName()));
    }
    return fkFieldDef;
  }
}
