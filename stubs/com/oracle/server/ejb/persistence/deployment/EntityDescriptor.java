// Stand-in for the container's deployment descriptor of one entity bean: plain data the container
// fills, and the bean's ContainerCallback (postInit passes it as the home factory).
package com.oracle.server.ejb.persistence.deployment;

import com.evermind.server.ejb.CmpContainer;
import com.oracle.server.ejb.persistence.container.ContainerCallback;
import com.oracle.server.ejb.persistence.pm.CmpEntityBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

import org.w3c.dom.Node;

public class EntityDescriptor implements ContainerCallback {
    public String beanName;
    public boolean ejb20 = true;
    public String abstractSchemaName;
    public String jarName;
    public String applicationName;
    public Class beanClass;
    public String concreteBeanClassName;
    public Class concreteBeanClass;
    public Class remoteInterfaceClass;
    public Class localInterfaceClass;
    public Class homeInterfaceClass;
    public Class localHomeInterfaceClass;
    public Class remoteImplClass;
    public Class homeImplClass;
    public Class localImplClass;
    public Class localHomeImplClass;
    public Class primaryKeyClass;
    public String primaryKeyFieldName;
    public List cmpFields;
    public List finderDescriptors;
    public List relationshipDescriptors;
    public String dataSourceName;
    /** The persistence-manager properties element of the container's descriptor. */
    public Node pmProperties;
    /** The mapping descriptor file name. */
    public String pmDescriptor;
    /** Path of the mapping XML saved by an earlier deployment. */
    public String deployedDescriptor;
    public boolean autoCreateTables = true;
    public boolean autoDeleteTables = false;
    /** Bean name -> descriptor, shared by every bean of the jar. */
    public Map entityDescriptors;
    public ClassLoader deploymentClassLoader;
    public String homeName;
    public String localHomeName;
    /** The container that deployed the bean, and its pool of released instances. */
    public CmpContainer container;
    public List pool = new ArrayList();

    public String getBeanName() { return beanName; }
    public boolean isEJB20() { return ejb20; }
    public String getEntityAbstractEJBSchemaName() { return abstractSchemaName; }
    public String getJarName() { return jarName; }
    public String getApplicationName() { return applicationName; }
    public Class getBeanClass() { return beanClass; }
    public String getConcreteBeanClassName() { return concreteBeanClassName; }
    public Class getConcreteBeanClass() { return concreteBeanClass; }
    public Class getRemoteInterfaceClass() { return remoteInterfaceClass; }
    public Class getLocalInterfaceClass() { return localInterfaceClass; }
    public Class getHomeInterfaceClass() { return homeInterfaceClass; }
    public Class getLocalHomeInterfaceClass() { return localHomeInterfaceClass; }
    public Class getRemoteImplClass() { return remoteImplClass; }
    public Class getHomeImplClass() { return homeImplClass; }
    public Class getLocalImplClass() { return localImplClass; }
    public Class getLocalHomeImplClass() { return localHomeImplClass; }
    public Class getPrimaryKeyClass() { return primaryKeyClass; }
    public String getPrimaryKeyFieldName() { return primaryKeyFieldName; }
    public List getCmpFields() { return cmpFields; }
    public List getFinderDescriptors() { return finderDescriptors; }
    public List getRelationshipDescriptors() { return relationshipDescriptors; }
    public String getDataSourceName() { return dataSourceName; }
    public Node getPMProperties() { return pmProperties; }
    public String getPMDescriptor() { return pmDescriptor; }
    public String getDeployedDescriptor() { return deployedDescriptor; }
    public boolean isAutoCreateTables() { return autoCreateTables; }
    public boolean isAutoDeleteTables() { return autoDeleteTables; }
    public Map getEntityDescriptors() { return entityDescriptors; }
    public ClassLoader getDeploymentClassLoader() { return deploymentClassLoader; }
    public String getHomeName() { return homeName; }
    public String getLocalHomeName() { return localHomeName; }

    public Object allocateBeanInstance(Object pk) {
        try {
            return container.allocateBean(this, pk);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** A reusable instance goes back to the pool, once. */
    public void releaseBeanInstance(CmpEntityBean bean, Object pk, boolean canBeReused) {
        if (canBeReused && !pool.contains(bean)) {
            pool.add(bean);
        }
    }

    public EJBObject allocateRemoteWrapperInstance(Object pk) {
        return (EJBObject)container.newWrapper(this, pk, false);
    }

    public EJBLocalObject allocateLocalWrapperInstance(Object pk) {
        return (EJBLocalObject)container.newWrapper(this, pk, true);
    }
}
