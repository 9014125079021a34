package oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;
import com.oracle.server.ejb.persistence.deployment.FinderDescriptor;
import com.oracle.server.ejb.persistence.deployment.RelationshipDescriptor;

import java.util.Collection;
import java.util.Iterator;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.internal.helper.ConversionManager;
import oracle.toplink.internal.helper.Helper;
import oracle.toplink.internal.security.PrivilegedAccessHelper;
import oracle.toplink.tools.schemaframework.FieldDefinition;

/**
 * <b>INTERNAL</b>
 * Generates the TopLink descriptor of one entity bean: its table, primary key, one mapping per
 * cmp field and relationship (many-to-many through a relation table), and its finder queries. Read-only is not set here.
 */
public class DescriptorGenerator {
    protected EntityDescriptor entityDesc;
    protected NamingGenerator namingGen;
    protected DefaultMappingHelper helper;

    public DescriptorGenerator(EntityDescriptor entityDesc, NamingGenerator namingGen) {
        this.entityDesc = entityDesc;
        this.namingGen = namingGen;
        this.helper = new DefaultMappingHelper(namingGen);
    }

    public ClassDescriptor buildDescriptor() {
        ClassDescriptor tlDesc = new ClassDescriptor();
        tlDesc.setJavaClass(entityDesc.getBeanClass());
        String tblName = namingGen.getDefaultTableName(entityDesc);
        tlDesc.addTableName(tblName);

        Collection pkFieldDefs = helper.getPrimaryKeyFieldDefinitions(entityDesc);
        for (Iterator i = pkFieldDefs.iterator(); i.hasNext();) {
            tlDesc.addPrimaryKeyFieldName(tblName + "." + ((FieldDefinition)i.next()).getName());
        }

        // An Object key has no cmp field: it is mapped to the generated tl_unknown_pk field and
        // takes its values from the sequence of this bean.
        if (DefaultMappingHelper.isUnknownPKFieldNeeded(entityDesc.getPrimaryKeyClass())) {
            String pkField = tblName + "." + ((FieldDefinition)pkFieldDefs.iterator().next()).getName();
            new DirectToFieldMappingGenerator(entityDesc, tlDesc, namingGen.getUnknownPKField(), pkField, pkFieldDefs, namingGen).generate();
            tlDesc.setSequenceNumberName(namingGen.getUnknownPKSequenceEntry(entityDesc.getBeanName()));
            tlDesc.setSequenceNumberFieldName(pkField);
        }

        for (Iterator i = entityDesc.getCmpFields().iterator(); i.hasNext();) {
            String cmpField = (String)i.next();
            FieldDefinition fieldDef = helper.getCMPFieldDefinition(entityDesc.getBeanClass(), entityDesc.isEJB20(), cmpField, false, null);
            String mappedField = tblName + "." + fieldDef.getName();
            // Types the platform holds, directly or through its extended types, get a
            // direct-to-field mapping; any other type is stored serialized.
            Class cmpFieldType = getCmpFieldType(cmpField);
            if (namingGen.getSupportedJavaTypes().contains(cmpFieldType) || namingGen.getExtendedJavaTypes().containsKey(cmpFieldType)) {
                new DirectToFieldMappingGenerator(entityDesc, tlDesc, cmpField, mappedField, pkFieldDefs, namingGen).generate();
            } else {
                new SerializedObjectMappingGenerator(entityDesc, tlDesc, cmpField, mappedField, pkFieldDefs, namingGen).generate();
            }
        }

        for (Iterator i = entityDesc.getRelationshipDescriptors().iterator(); i.hasNext();) {
            RelationshipDescriptor relationshipDesc = (RelationshipDescriptor)i.next();
            if (relationshipDesc.getSourceRole().isMany() && relationshipDesc.getTargetRole().isMany()) {
                new ManyToManyMappingGenerator(entityDesc, tlDesc, relationshipDesc, pkFieldDefs, namingGen).generate();
            } else if (relationshipDesc.getSourceRole().isMany()) {
                new OneToManyMappingGenerator(entityDesc, tlDesc, relationshipDesc, pkFieldDefs, namingGen).generate();
            } else {
                new OneToOneMappingGenerator(entityDesc, tlDesc, relationshipDesc, pkFieldDefs, namingGen).generate();
            }
        }

        QueryGenerator queryGen = new QueryGenerator(entityDesc, tlDesc);
        queryGen.buildQueryObjectForFindByPK();
        for (Iterator i = entityDesc.getFinderDescriptors().iterator(); i.hasNext();) {
            queryGen.buildQueryObjectForFinder((FinderDescriptor)i.next());
        }
        return tlDesc;
    }

    /**
     * The object type of a cmp field: its getter's return type for EJB 2.0, the bean field's type
     * before. getCMPFieldDefinition has already reported a missing getter or field.
     */
    protected Class getCmpFieldType(String cmpField) {
        try {
            Class type = entityDesc.isEJB20()
                ? Helper.getDeclaredMethod(entityDesc.getBeanClass(), namingGen.getGetterMethodName(cmpField), null).getReturnType()
                : PrivilegedAccessHelper.getField(entityDesc.getBeanClass(), cmpField, false).getType();
            return ConversionManager.getDefaultManager().getObjectClass(type);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
