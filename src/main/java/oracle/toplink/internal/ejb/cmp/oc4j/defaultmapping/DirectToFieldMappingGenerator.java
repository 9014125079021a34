package oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import java.util.Collection;
import java.util.Iterator;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.mappings.DirectToFieldMapping;
import oracle.toplink.tools.schemaframework.FieldDefinition;

/**
 * <b>INTERNAL</b>
 * Generates the direct-to-field mapping of one cmp field to its column.
 */
public class DirectToFieldMappingGenerator extends AbstractMappingGenerator {
    protected String cmpFieldName;
    protected String mappedTblFieldName;

    public DirectToFieldMappingGenerator(EntityDescriptor srcEntityDesc,
            ClassDescriptor tlDesc, String cmpFieldName,
            String mappedTblFieldName, Collection pkFieldDefs, NamingGenerator namingGen) {
        super(srcEntityDesc, tlDesc, pkFieldDefs, namingGen);
        this.cmpFieldName = cmpFieldName;
        this.mappedTblFieldName = mappedTblFieldName;
    }

    public void generate() {
        DirectToFieldMapping directMapping = new DirectToFieldMapping();
        directMapping.setAttributeName(cmpFieldName);
        directMapping.setFieldName(mappedTblFieldName);
        directMapping.setFieldClassification(getFieldType());
        tlDesc.addMapping(directMapping);
    }

    /**
     * A key column keeps the type of its primary key definition, which covers the generated
     * unknown key that has no cmp field; any other column takes the type of its cmp field.
     */
    protected Class getFieldType() {
        String columnName = mappedTblFieldName.substring(mappedTblFieldName.lastIndexOf('.') + 1);
        for (Iterator i = pkFieldDefs.iterator(); i.hasNext();) {
            FieldDefinition pkFieldDef = (FieldDefinition)i.next();
            if (pkFieldDef.getName().equals(columnName)) {
                return pkFieldDef.getType();
            }
        }
        return helper.getCMPFieldDefinition(srcEntityDesc.getBeanClass(), srcEntityDesc.isEJB20(),
                cmpFieldName, false, null).getType();
    }
}
