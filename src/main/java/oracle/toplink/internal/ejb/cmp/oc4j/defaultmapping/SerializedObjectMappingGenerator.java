package oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import java.util.Collection;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.mappings.SerializedObjectMapping;

/**
 * SerializedObjectMapping: used for the mapping to persist field type java.io.Serializable
 */
public class SerializedObjectMappingGenerator extends DirectToFieldMappingGenerator
{

    public SerializedObjectMappingGenerator(EntityDescriptor srcEntityDesc,
            ClassDescriptor tlDesc, String cmpFieldName,
            String mappedTblFieldName, Collection pkFieldDefs, NamingGenerator namingGen){
        super(srcEntityDesc, tlDesc, cmpFieldName, mappedTblFieldName, pkFieldDefs, namingGen);
    }

    /**
     * Does not call the superclass generate: the attribute is mapped to a single column as a
     * serialized value, with only the attribute and column names set.
     */
    public void generate()
    {
        // new TopLink serialized object mapping
        SerializedObjectMapping serializedMapping = new SerializedObjectMapping();

        // set cmp/cmr field name
        serializedMapping.setAttributeName(cmpFieldName);

        // set the mapped field name
        serializedMapping.setFieldName(mappedTblFieldName);

        // add it to descriptor
        tlDesc.addMapping(serializedMapping);
    }


}
