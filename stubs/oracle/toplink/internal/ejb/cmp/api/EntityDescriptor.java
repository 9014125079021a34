// Stand-in for the persistence framework's CMP view of one entity bean, built from the container's descriptor.
package oracle.toplink.internal.ejb.cmp.api;

import java.util.Collection;
import java.util.Map;

import oracle.toplink.descriptors.ClassDescriptor;

public interface EntityDescriptor {
    String getBeanName();
    boolean isEJB20();
    String getAbstractSchemaName();
    String getJarName();
    String getDataSourceName();
    Class getBeanClass();
    String getConcreteBeanClassName();
    Class getConcreteBeanClass();
    Class getRemoteInterfaceClass();
    Class getLocalInterfaceClass();
    Class getPrimaryKeyClass();
    String getPrimaryKeyFieldName();
    boolean hasUnknownPrimaryKey();
    Collection getCmpFields();
    /** CMR field name -> its RelationshipDescriptor, this bean on the source side. */
    Map getCmrFields();
    Collection getFinders();
    ClassDescriptor getDescriptor();
    void setDescriptor(ClassDescriptor descriptor);
    /** Completes the descriptor once the container has loaded the generated classes. */
    void buildPostCodeGen();
}
