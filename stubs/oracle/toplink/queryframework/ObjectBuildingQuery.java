// Stand-in for the persistence framework's query that builds objects of its reference class.
package oracle.toplink.queryframework;

public abstract class ObjectBuildingQuery extends DatabaseQuery {
    protected Class referenceClass;

    public Class getReferenceClass() { return referenceClass; }
    public void setReferenceClass(Class referenceClass) { this.referenceClass = referenceClass; }
}
