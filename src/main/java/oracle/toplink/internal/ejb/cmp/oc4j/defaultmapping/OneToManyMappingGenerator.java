/*
 * Adds a TopLink one-to-many mapping for one CMR relationship to the source bean's descriptor. It
 * joins each of the source's key columns to a matching foreign-key column in the target bean's
 * table, with names supplied by NamingGenerator.
 */
package oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;
import com.oracle.server.ejb.persistence.deployment.RelationshipDescriptor;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.indirection.EJBIndirectList;
import oracle.toplink.mappings.OneToManyMapping;
import oracle.toplink.tools.schemaframework.FieldDefinition;

public class OneToManyMappingGenerator extends AbstractRelationMappingGenerator
{

  public OneToManyMappingGenerator(EntityDescriptor srcEntityDesc, ClassDescriptor tlDescriptor, RelationshipDescriptor relationshipDesc, Collection pkFieldDefs, NamingGenerator namingGen)
  {
    super(srcEntityDesc, tlDescriptor, relationshipDesc, pkFieldDefs, namingGen);
  }

  @Override
  public void generate()
  {
    // Synthetic relationships get no mapping here.
    if (relationshipDesc.isSynthetic())
    {
      return;
    }
    OneToManyMapping oneToManyMapping = new OneToManyMapping();
    oneToManyMapping.setAttributeName(srcRole.getCmrFieldName());
    oneToManyMapping.setReferenceClass(targEntityDesc.getBeanClass());
    oneToManyMapping.setRelationshipPartnerAttributeName(getRelationshipPartnerAttributeName());
    // Members are held in an EJBIndirectList, loaded transparently.
    oneToManyMapping.useTransparentCollection();
    oneToManyMapping.useCollectionClass(EJBIndirectList.class);
    buildOneToManyMappingForeignKeyFieldMap(oneToManyMapping);
    tlDesc.addMapping(oneToManyMapping);
  }

  /**
   * The names are crossed on purpose. srcTblName is the target entity's table, which holds the
   * foreign keys, and targTblName is the source entity's table, which holds the referenced keys.
   */
  protected void buildOneToManyMappingForeignKeyFieldMap(OneToManyMapping oneToManyMapping)
  {
    String srcTblName = namingGen.getDefaultTableName(targEntityDesc);
    String targTblName = namingGen.getDefaultTableName(srcEntityDesc);
    String cmrFieldName = targRole.getCmrFieldName();
    // A null target CMR name marks a unidirectional relation. The column base is then built from
    // the source bean and its field, for example "Order_items".
    if (cmrFieldName == null)
    {
      cmrFieldName = namingGen.getUniDirectionTargetForeignKeyString(srcEntityDesc.getBeanName(), srcRole.getCmrFieldName());
    }
    Hashtable fkFieldDefs = helper.getForeignKeyFieldDefinitions(pkFieldDefs, srcEntityDesc.getBeanName(), cmrFieldName);
    // Each entry of pkFieldDefs is paired with its foreign-key definition, and the foreign-key
    // column in the target's table is mapped to the key column in the source's table.
    Iterator keyFieldDefIter = pkFieldDefs.iterator();
    while (keyFieldDefIter.hasNext())
    {
      FieldDefinition targPkFieldDef = (FieldDefinition) keyFieldDefIter.next();
      FieldDefinition fkFieldDef = (FieldDefinition) fkFieldDefs.get(targPkFieldDef);
      String srcFkField = getForeignKeyFieldString(srcTblName, fkFieldDef);
      String targFkField = getForeignKeyFieldString(targTblName, targPkFieldDef);
      oneToManyMapping.addTargetForeignKeyFieldName(srcFkField, targFkField);
    }
  }
}
