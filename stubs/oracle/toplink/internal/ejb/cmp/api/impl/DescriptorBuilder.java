// Stand-in for the persistence framework's builder of the CMP entity views from the container's descriptors.
package oracle.toplink.internal.ejb.cmp.api.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.toplink.internal.ejb.cmp.api.EntityDescriptor;
import oracle.toplink.internal.ejb.cmp.api.FinderDescriptor;
import oracle.toplink.internal.ejb.cmp.api.RelationshipDescriptor;
import oracle.toplink.internal.helper.ConversionManager;
import oracle.toplink.internal.helper.Helper;

public abstract class DescriptorBuilder {
    protected ConversionManager conversionManager;
    protected boolean shouldUseRemoteRelationships;
    /** Bean name -> the container's descriptor. */
    protected Map oldDescriptors;
    /** Bean name -> EntityDescriptor. */
    protected Map entityDescriptors = new LinkedHashMap();

    public DescriptorBuilder(ConversionManager cm) {
        this(cm, false);
    }

    public DescriptorBuilder(ConversionManager cm, boolean shouldUseRemoteRelationships) {
        this.conversionManager = cm;
        this.shouldUseRemoteRelationships = shouldUseRemoteRelationships;
    }

    public Map getOldDescriptors() { return oldDescriptors; }
    public Map getEntityDescriptors() { return entityDescriptors; }

    protected EntityDescriptor privateGetEntityDescriptor(String beanName) {
        return (EntityDescriptor)entityDescriptors.get(beanName);
    }

    /** Builds every shallow descriptor first, so finders and relationships can name any bean. */
    protected void buildEntityDescriptors() {
        for (Iterator i = oldDescriptors.values().iterator(); i.hasNext();) {
            Object oldDesc = i.next();
            EntityDescriptorImpl desc = (EntityDescriptorImpl)buildShallowDescriptor(getBeanName(oldDesc));
            desc.pkFieldName = getPrimaryKeyFieldName(oldDesc);
            desc.cmpFields = new ArrayList(getCmpFieldNames(oldDesc));
            desc.builder = this;
            desc.oldDescriptor = oldDesc;
            entityDescriptors.put(desc.beanName, desc);
        }
        for (Iterator i = oldDescriptors.values().iterator(); i.hasNext();) {
            Object oldDesc = i.next();
            EntityDescriptorImpl desc = (EntityDescriptorImpl)privateGetEntityDescriptor(getBeanName(oldDesc));
            for (Iterator f = getOldFinders(oldDesc).iterator(); f.hasNext();) {
                desc.finders.add(buildFinderDescriptor(f.next(), desc));
            }
            for (Iterator r = buildRelationships(oldDesc).iterator(); r.hasNext();) {
                RelationshipDescriptor relationship = (RelationshipDescriptor)r.next();
                desc.cmrFields.put(relationship.getSourceCmrFieldName(), relationship);
            }
        }
    }

    /** The finder's return type from the local home, else the remote home, else (an ejbSelect) the bean class; null when none declares it. */
    protected Class getFinderReturnType(EntityDescriptor desc, FinderDescriptorImpl finder) {
        if (finder.params.contains(null)) {
            return null;
        }
        Class[] params = (Class[])finder.params.toArray(new Class[finder.params.size()]);
        EntityDescriptorImpl impl = (EntityDescriptorImpl)desc;
        Class[] homes = { impl.localHomeInterfaceClass, impl.remoteHomeInterfaceClass, impl.beanClass };
        for (int i = 0; i < homes.length; i++) {
            try {
                if (homes[i] != null) {
                    return Helper.getDeclaredMethod(homes[i], finder.methodName, params).getReturnType();
                }
            } catch (NoSuchMethodException exception) {
                // try the next home
            }
        }
        return null;
    }

    protected RelationshipDescriptor buildRelationshipDescriptor(String sourceBean, String sourceCmrField, boolean isSourceMany, boolean isSourceCascadeDelete,
            String targetBean, String targetCmrField, boolean isTargetMany, boolean isTargetCascadeDelete) {
        return new RelationshipDescriptor(sourceBean, sourceCmrField, isSourceMany, isSourceCascadeDelete,
                targetBean, targetCmrField, isTargetMany, isTargetCascadeDelete);
    }

    protected abstract String getBeanName(Object oldDesc);

    protected abstract EntityDescriptor buildShallowDescriptor(String beanName);

    protected abstract void buildDescriptorPostCodeGen(Object oldDesc);

    protected abstract String getPrimaryKeyFieldName(Object oldDesc);

    protected abstract Collection getCmpFieldNames(Object oldDesc);

    protected abstract Collection getOldFinders(Object oldDesc);

    protected abstract FinderDescriptor buildFinderDescriptor(Object oldFinderDesc, EntityDescriptor desc);

    protected abstract Collection buildRelationships(Object oldDesc);
}
