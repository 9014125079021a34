// Stand-in for the persistence framework's log: writes level and message to standard error, from INFO (5) up.
package oracle.toplink.logging;

public class AbstractSessionLog {
    private static final AbstractSessionLog LOG = new AbstractSessionLog();
    /**
     * The level is fixed at INFO here with no way to change it, while the framework's log lets its
     * level be set.
     */
    protected int level = 5;

    public static AbstractSessionLog getLog() {
        return LOG;
    }

    public void log(int level, String message, Object param) {
        if (level >= this.level) {
            System.err.println("[" + level + "] " + message + (param == null ? "" : " " + param));
        }
    }

    public void finest(String message) {
        log(1, message, null);
    }

    public void warning(String message) {
        log(6, message, null);
    }

    public void logThrowable(int level, Throwable throwable) {
        log(level, throwable.toString(), null);
    }

    public void throwing(Throwable throwable) {
        logThrowable(2, throwable);
    }
}
