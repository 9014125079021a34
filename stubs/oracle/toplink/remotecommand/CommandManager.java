// Stand-in for the persistence framework's command manager interface for cache coordination.
package oracle.toplink.remotecommand;

public interface CommandManager {
    void setShouldPropagateAsynchronously(boolean asynchronous);
    void setUrl(String url);
    TransportManager getTransportManager();
}
