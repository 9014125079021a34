// Stand-in for the persistence framework's CMP entity view as plain data, filled by a DescriptorBuilder.
package oracle.toplink.internal.ejb.cmp.api.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.internal.ejb.cmp.api.EntityDescriptor;
import oracle.toplink.internal.helper.ClassConstants;

public class EntityDescriptorImpl implements EntityDescriptor {
    public String beanName;
    public boolean isEjb20;
    public String abstractSchemaName;
    public String jarName;
    public String appName;
    public Class beanClass;
    public String concreteBeanClassName;
    public Class concreteBeanClass;
    public Class remoteInterfaceClass;
    public Class remoteHomeInterfaceClass;
    public Class localInterfaceClass;
    public Class localHomeInterfaceClass;
    public Class remoteImplClass;
    public Class remoteHomeImplClass;
    public Class localImplClass;
    public Class localHomeImplClass;
    public Class pkClass;
    public String pkFieldName;
    public String dataSourceName;
    public Collection cmpFields;
    public Map cmrFields;
    public Collection finders = new ArrayList();
    public ClassDescriptor descriptor;
    /** The builder and the container's descriptor this one was built from. */
    protected DescriptorBuilder builder;
    protected Object oldDescriptor;

    public String getBeanName() { return beanName; }
    public boolean isEJB20() { return isEjb20; }
    public String getAbstractSchemaName() { return abstractSchemaName; }
    public String getJarName() { return jarName; }
    public String getDataSourceName() { return dataSourceName; }
    public Class getBeanClass() { return beanClass; }
    public String getConcreteBeanClassName() { return concreteBeanClassName; }
    public Class getConcreteBeanClass() { return concreteBeanClass; }
    public Class getRemoteInterfaceClass() { return remoteInterfaceClass; }
    public Class getLocalInterfaceClass() { return localInterfaceClass; }
    public Class getPrimaryKeyClass() { return pkClass; }
    public String getPrimaryKeyFieldName() { return pkFieldName; }
    public boolean hasUnknownPrimaryKey() { return pkClass == ClassConstants.Object_Class; }
    public Collection getCmpFields() { return cmpFields; }
    public Map getCmrFields() { return cmrFields; }
    public Collection getFinders() { return finders; }
    public ClassDescriptor getDescriptor() { return descriptor; }
    public void setDescriptor(ClassDescriptor descriptor) { this.descriptor = descriptor; }

    public void buildPostCodeGen() {
        builder.buildDescriptorPostCodeGen(oldDescriptor);
    }
}
