// Stand-in for the persistence framework's customization hook that a jar's customization-class implements.
package oracle.toplink.tools.sessionconfiguration;

import oracle.toplink.sessions.Session;

public interface SessionCustomizer {
    void customize(Session session) throws Exception;
}
