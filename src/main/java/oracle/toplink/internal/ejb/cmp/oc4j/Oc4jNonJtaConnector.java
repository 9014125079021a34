package oracle.toplink.internal.ejb.cmp.oc4j;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.oc4j.sql.NonTransactionalConnectionFactory;
import oracle.toplink.exceptions.DatabaseException;
import oracle.toplink.exceptions.ValidationException;
import oracle.toplink.internal.ejb.cmp.EJBExceptionFactory;
import oracle.toplink.jndi.JNDIConnector;

/**
 * An oc4j specific connector for non-jta data-sources.
 *  
 */
public class Oc4jNonJtaConnector extends JNDIConnector {
    /**
     * Cached after the first successful lookup and cast. It stays null if either step fails, so
     * the next connect retries.
     */
    protected NonTransactionalConnectionFactory nonJtadataSource;

    /**
     * Create and return an unconnected connector that can be used to get the
     * initial context and data-source.
     */
    public Oc4jNonJtaConnector(Context context, String name) throws ValidationException {
        super(context, name);
    }

    /**
     * Create and return a new connection corresponding to this connector.
     */
    public Connection connect(Properties properties) throws DatabaseException, ValidationException {
        String user = properties.getProperty("user");
        String password = properties.getProperty("password");
        try {
            // A null or empty user name uses the data source's own credentials. Otherwise the user
            // name and password are passed as given, even when the password is null.
            if (user == null || user.equalsIgnoreCase("")) {
                return getOrCreateDataSource().getNonTransactionalConnection();
            } else {
                return getOrCreateDataSource().getNonTransactionalConnection(user, password);
            }
        } catch (SQLException exception) {
            // SQL failures are rethrown as the TopLink DatabaseException.
            throw DatabaseException.sqlException(exception);
        }
    }

    /**
     * Lookup and return the data-source.
     */
    protected NonTransactionalConnectionFactory getOrCreateDataSource() throws ValidationException {
        if (nonJtadataSource == null) {
            try {
                //lookup the data source which is registered in the context
                //under this connector's name.
                dataSource = (DataSource) getContext().lookup(getName());
            } catch (NamingException exception) {
                throw ValidationException.cannotAcquireDataSource(getName(), exception);
            }

            try {
                // Only non-transactional OC4J connection factories are accepted. Any other data
                // source is reported as needing a managed data source.
                nonJtadataSource = (NonTransactionalConnectionFactory) dataSource;
            } catch (ClassCastException exception) {
                throw EJBExceptionFactory.mustUseManagedDataSource(getName().toString());
            }
        }
        return nonJtadataSource;
    }
}
