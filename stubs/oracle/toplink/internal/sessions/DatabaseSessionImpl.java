// Stand-in for the persistence framework's database session: logs in through the login's connectors.
package oracle.toplink.internal.sessions;

import oracle.toplink.remotecommand.CommandManager;
import oracle.toplink.platform.server.oc4j.Oc4j_10_1_3_Platform;
import oracle.toplink.tools.profiler.DMSPerformanceProfiler;

public class DatabaseSessionImpl extends AbstractSession {
    protected Oc4j_10_1_3_Platform serverPlatform;
    protected DMSPerformanceProfiler profiler;
    protected boolean shouldPropagateChanges;
    protected CommandManager commandManager;

    public void setServerPlatform(Oc4j_10_1_3_Platform serverPlatform) { this.serverPlatform = serverPlatform; }
    public Oc4j_10_1_3_Platform getServerPlatform() { return serverPlatform; }
    public void setProfiler(DMSPerformanceProfiler profiler) { this.profiler = profiler; }
    public DMSPerformanceProfiler getProfiler() { return profiler; }
    public void setShouldPropagateChanges(boolean propagate) { this.shouldPropagateChanges = propagate; }
    public boolean shouldPropagateChanges() { return shouldPropagateChanges; }
    public CommandManager getCommandManager() { return commandManager; }
    public void setCommandManager(CommandManager commandManager) { this.commandManager = commandManager; }
}
