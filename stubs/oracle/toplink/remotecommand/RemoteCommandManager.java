// Stand-in for the persistence framework's cache coordination command manager: it keeps its URL, mode and transport on the session's
// command manager; nothing is sent anywhere.
package oracle.toplink.remotecommand;

import oracle.toplink.internal.sessions.DatabaseSessionImpl;

public class RemoteCommandManager implements CommandManager {
    protected String url;
    protected boolean shouldPropagateAsynchronously = true;
    protected TransportManager transportManager = new TransportManager();

    public RemoteCommandManager(DatabaseSessionImpl session) {
        session.setCommandManager(this);
    }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public boolean shouldPropagateAsynchronously() { return shouldPropagateAsynchronously; }
    public void setShouldPropagateAsynchronously(boolean asynchronous) { this.shouldPropagateAsynchronously = asynchronous; }
    public TransportManager getTransportManager() { return transportManager; }
}
