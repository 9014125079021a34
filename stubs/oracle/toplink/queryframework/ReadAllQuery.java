// Stand-in for the persistence framework's query that reads a collection of objects.
package oracle.toplink.queryframework;

public class ReadAllQuery extends ObjectLevelReadQuery {
}
