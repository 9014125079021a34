// Stand-in for the persistence framework's query that reads one object.
package oracle.toplink.queryframework;

public class ReadObjectQuery extends ObjectLevelReadQuery {
    public ReadObjectQuery() {
    }

    public ReadObjectQuery(Class referenceClass) {
        this.referenceClass = referenceClass;
    }
}
