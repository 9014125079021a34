/*
 * Converts OC4J deployment entity descriptors, held in a map keyed by bean name, into the
 * persistence layer's own EntityDescriptorImpl, finder and relationship descriptors. Each
 * protected method reads one source descriptor, cast from Object to the OC4J type.
 * buildShallowDescriptor copies names, interfaces, the key class and the data source.
 * buildDescriptorPostCodeGen later completes that same descriptor with the generated
 * implementation classes. The other methods supply the key field, CMP fields, finders and
 * relationships.
 */
package oracle.toplink.internal.ejb.cmp.oc4j;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;
import com.oracle.server.ejb.persistence.deployment.RelationshipDescriptor;
import com.oracle.server.ejb.persistence.deployment.RelationshipRoleDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.toplink.internal.ejb.cmp.api.FinderDescriptor;
import oracle.toplink.internal.ejb.cmp.api.impl.DescriptorBuilder;
import oracle.toplink.internal.ejb.cmp.api.impl.EntityDescriptorImpl;
import oracle.toplink.internal.ejb.cmp.api.impl.FinderDescriptorImpl;
import oracle.toplink.internal.helper.ConversionManager;

/**
 * INTERNAL:
 * 
 * Builds an EntityDescriptorImpl from Oracle's EntityDescriptor object.
 * 
 */

public class Oc4jDescriptorBuilder extends DescriptorBuilder {
    /**
     * The source map is assigned before buildEntityDescriptors runs because the methods below read
     * it back through getOldDescriptors, so the whole conversion happens inside the constructor.
     */
    public Oc4jDescriptorBuilder(Map oc4jDescriptors, ConversionManager cm) {
        super(cm);
        oldDescriptors = oc4jDescriptors;
        buildEntityDescriptors();
    }

    /**
     * Same as the two-argument form, but also passes the remote-relationship choice to the
     * superclass before the build starts.
     */
    public Oc4jDescriptorBuilder(Map oc4jDescriptors, ConversionManager cm,
            boolean shouldUseRemoteRelationships) {
        super(cm, shouldUseRemoteRelationships);
        oldDescriptors = oc4jDescriptors;
        buildEntityDescriptors();
    }

    protected String getBeanName(Object oldDesc) {
        return ((EntityDescriptor) oldDesc).getBeanName();
    }

    /**
     * beanName must be a key of the source map. Only the information known before code generation
     * is copied here. The concrete bean class and the implementation classes are left for
     * buildDescriptorPostCodeGen. cmrFields starts as an empty map rather than null.
     */
    protected oracle.toplink.internal.ejb.cmp.api.EntityDescriptor buildShallowDescriptor(
            String beanName) {
        EntityDescriptor desc = (EntityDescriptor) getOldDescriptors().get(beanName);

        EntityDescriptorImpl newDesc = new EntityDescriptorImpl();
        newDesc.beanName = desc.getBeanName();
        newDesc.isEjb20 = desc.isEJB20();
        newDesc.abstractSchemaName = desc.getEntityAbstractEJBSchemaName();
        newDesc.jarName = desc.getJarName();
        newDesc.appName = desc.getApplicationName();
        newDesc.beanClass = desc.getBeanClass();
        newDesc.concreteBeanClassName = desc.getConcreteBeanClassName();
        newDesc.remoteInterfaceClass = desc.getRemoteInterfaceClass();
        newDesc.remoteHomeInterfaceClass = desc.getHomeInterfaceClass();
        newDesc.localInterfaceClass = desc.getLocalInterfaceClass();
        newDesc.localHomeInterfaceClass = desc.getLocalHomeInterfaceClass();
        newDesc.pkClass = desc.getPrimaryKeyClass();
        newDesc.dataSourceName = desc.getDataSourceName();
        newDesc.cmrFields = new HashMap();
        return newDesc;
    }

    /**
     * Fetches the descriptor already built under this bean name and adds the generated concrete
     * class and the remote, home, local and local-home implementation classes, so it must follow
     * buildShallowDescriptor for the same bean.
     */
    protected void buildDescriptorPostCodeGen(Object oldDesc) {
        EntityDescriptor desc = (EntityDescriptor) oldDesc;
        EntityDescriptorImpl newDesc = (EntityDescriptorImpl) privateGetEntityDescriptor(getBeanName(oldDesc));
        newDesc.concreteBeanClass = desc.getConcreteBeanClass();
        newDesc.remoteImplClass = desc.getRemoteImplClass();
        newDesc.remoteHomeImplClass = desc.getHomeImplClass();
        newDesc.localImplClass = desc.getLocalImplClass();
        newDesc.localHomeImplClass = desc.getLocalHomeImplClass();
    }

    protected String getPrimaryKeyFieldName(Object oldDesc) {
        return ((EntityDescriptor) oldDesc).getPrimaryKeyFieldName();
    }

    protected Collection getCmpFieldNames(Object oldDesc) {
        return ((EntityDescriptor) oldDesc).getCmpFields();
    }

    protected Collection getOldFinders(Object oldDesc) {
        return ((EntityDescriptor) oldDesc).getFinderDescriptors();
    }

    /**
     * Parameter type names are loaded as classes in declaration order, so a finder with one String
     * parameter yields params [String.class]. The return type is worked out only after methodName
     * and params are set, because getFinderReturnType receives this partly built finder.
     */
    protected FinderDescriptor buildFinderDescriptor(Object oldFinderDesc,
            oracle.toplink.internal.ejb.cmp.api.EntityDescriptor desc) {
        com.oracle.server.ejb.persistence.deployment.FinderDescriptor query = (com.oracle.server.ejb.persistence.deployment.FinderDescriptor) oldFinderDesc;
        FinderDescriptorImpl finder = new FinderDescriptorImpl();
        finder.methodName = query.getMethodName();
        List params = new ArrayList(query.getMethodParams().size());
        for (Iterator i = query.getMethodParams().iterator(); i.hasNext();) {
            params.add(ConversionManager.loadClass((String) i.next()));
        }
        finder.params = params;
        finder.returnType = getFinderReturnType(desc, finder);
        finder.isRemote = query.isRemoteQuery();
        finder.ejbql = query.getEjbqlString();

        return finder;
    }

    /**
     * Produces one converted relationship per source relationship, in source order; an entity with
     * no relationships yields an empty list.
     */
    protected Collection buildRelationships(Object oldDesc) {
        EntityDescriptor desc = (EntityDescriptor) oldDesc;
        Collection newRelationships = new ArrayList(
                desc.getRelationshipDescriptors().size());
        for (Iterator i = desc.getRelationshipDescriptors().iterator(); i
                .hasNext();) {
            newRelationships.add(buildRelationship((RelationshipDescriptor) i
                    .next()));
        }

        return newRelationships;
    }

    /**
     * Splits a source relationship into its two roles. For the source role and then the target
     * role, it passes the bean name, the CMR field name, whether that side is many-valued and
     * whether it cascades deletes.
     */
    private oracle.toplink.internal.ejb.cmp.api.RelationshipDescriptor buildRelationship(
            RelationshipDescriptor relationshipDescriptor) {

        RelationshipRoleDescriptor source = relationshipDescriptor
                .getSourceRole();
        RelationshipRoleDescriptor target = relationshipDescriptor
                .getTargetRole();

        return buildRelationshipDescriptor(source.getBeanName(), source
                .getCmrFieldName(), source.isMany(),
                source.isCascadeDelete(), target.getBeanName(), target
                        .getCmrFieldName(), target.isMany(), target
                        .isCascadeDelete());
    }
}
