// Stand-in for the persistence framework's public session interface.
package oracle.toplink.sessions;

public interface Session {
    Object getProperty(String name);
    void setProperty(String name, Object value);
}
