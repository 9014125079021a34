// Stand-in for the persistence framework's mapping of an attribute that refers to objects of another descriptor.
package oracle.toplink.mappings;

import oracle.toplink.internal.indirection.BasicIndirectionPolicy;

/**
 * setUsesIndirection(false) leaves the policy null in this stub, so getIndirectionPolicy returns
 * null; the framework's mapping installs a no-indirection policy instead.
 */
public abstract class ForeignReferenceMapping extends DatabaseMapping {
    protected Class referenceClass;
    protected String relationshipPartnerAttributeName;
    protected BasicIndirectionPolicy indirectionPolicy;
    protected ContainerPolicy containerPolicy;

    public Class getReferenceClass() { return referenceClass; }
    public void setReferenceClass(Class referenceClass) { this.referenceClass = referenceClass; }
    public String getRelationshipPartnerAttributeName() { return relationshipPartnerAttributeName; }
    public void setRelationshipPartnerAttributeName(String name) { this.relationshipPartnerAttributeName = name; }

    public boolean isForeignReferenceMapping() { return true; }

    public boolean usesIndirection() { return indirectionPolicy != null; }

    public void setUsesIndirection(boolean usesIndirection) {
        indirectionPolicy = usesIndirection ? new BasicIndirectionPolicy() : null;
    }

    public BasicIndirectionPolicy getIndirectionPolicy() { return indirectionPolicy; }
    public ContainerPolicy getContainerPolicy() { return containerPolicy; }

    /** The class of the collection a collection mapping holds. */
    public static class ContainerPolicy {
        protected Class containerClass;

        public ContainerPolicy(Class containerClass) { this.containerClass = containerClass; }
        public Class getContainerClass() { return containerClass; }
        public String getContainerClassName() { return containerClass.getName(); }
    }
}
