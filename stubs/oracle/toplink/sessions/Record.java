// Stand-in for the persistence framework's public database row interface.
package oracle.toplink.sessions;

public interface Record {
    Object get(Object fieldName);
}
