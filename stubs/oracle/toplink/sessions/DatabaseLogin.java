// Stand-in for the persistence framework's login: the database platform, the connector and the sequencing.
package oracle.toplink.sessions;

import java.sql.Connection;
import java.util.Properties;

import oracle.toplink.exceptions.ValidationException;
import oracle.toplink.internal.databaseaccess.DatabasePlatform;
import oracle.toplink.jndi.JNDIConnector;

public class DatabaseLogin implements Cloneable {
    protected String platformClassName;
    protected DatabasePlatform platform;
    protected JNDIConnector connector;
    protected String sequenceTableName;
    protected String sequenceNameFieldName;
    protected String sequenceCounterFieldName;
    protected boolean shouldUseNativeSequencing;

    public String getPlatformClassName() { return platformClassName; }

    public void setPlatformClassName(String platformClassName) {
        this.platformClassName = platformClassName;
        // This stub only loads the class on the next getPlatform call, so a bad name fails there;
        // the framework's login loads the platform class as soon as the name is set.
        this.platform = null;
    }

    public void setPlatform(DatabasePlatform platform) {
        this.platform = platform;
        this.platformClassName = platform.getClass().getName();
    }

    /** The platform, loaded by its class name on first use. */
    public DatabasePlatform getPlatform() {
        if (platform == null) {
            try {
                platform = (DatabasePlatform)Class.forName(platformClassName).getDeclaredConstructor().newInstance();
            } catch (Exception exception) {
                throw ValidationException.platformClassNotFound(exception, platformClassName);
            }
        }
        return platform;
    }

    public JNDIConnector getConnector() { return connector; }
    public void setConnector(JNDIConnector connector) { this.connector = connector; }
    public String getSequenceTableName() { return sequenceTableName; }
    public void setSequenceTableName(String name) { this.sequenceTableName = name; }
    public String getSequenceNameFieldName() { return sequenceNameFieldName; }
    public void setSequenceNameFieldName(String name) { this.sequenceNameFieldName = name; }
    public String getSequenceCounterFieldName() { return sequenceCounterFieldName; }
    public void setSequenceCounterFieldName(String name) { this.sequenceCounterFieldName = name; }

    /** Keys come from the database's identity columns instead of the sequence table. */
    public void useNativeSequencing() { this.shouldUseNativeSequencing = true; }
    public boolean shouldUseNativeSequencing() { return shouldUseNativeSequencing; }

    public Connection connect() {
        // This stub passes empty properties; the framework's login passes its own connection
        // properties, such as the user and password.
        return connector.connect(new Properties());
    }

    public DatabaseLogin clone() {
        try {
            return (DatabaseLogin)super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new InternalError(exception);
        }
    }
}
