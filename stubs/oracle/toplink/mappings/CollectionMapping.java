// Stand-in for the persistence framework's base of the mappings whose attribute holds a collection of target objects.
package oracle.toplink.mappings;

public abstract class CollectionMapping extends ForeignReferenceMapping {
    public CollectionMapping() {
        containerPolicy = new ContainerPolicy(java.util.Vector.class);
    }

    /** The collection is read without a value holder in front of it. */
    public void useTransparentCollection() {
        setUsesIndirection(false);
    }

    public void useCollectionClass(Class collectionClass) {
        containerPolicy = new ContainerPolicy(collectionClass);
    }

    public boolean isCollectionMapping() { return true; }
}
