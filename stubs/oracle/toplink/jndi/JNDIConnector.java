// Stand-in for the persistence framework's connector that takes its connections from a data source found in JNDI.
package oracle.toplink.jndi;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.toplink.exceptions.DatabaseException;
import oracle.toplink.exceptions.ValidationException;

public class JNDIConnector {
    protected Context context;
    protected String name;
    protected DataSource dataSource;

    public JNDIConnector(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public Context getContext() { return context; }
    public String getName() { return name; }

    public Connection connect(Properties properties) throws DatabaseException, ValidationException {
        try {
            if (dataSource == null) {
                dataSource = (DataSource)context.lookup(name);
            }
            // The properties are ignored here and the data source's no-argument getConnection is
            // always used; the framework's connector passes a user and password from them when
            // given.
            return dataSource.getConnection();
        } catch (NamingException exception) {
            throw ValidationException.cannotAcquireDataSource(name, exception);
        } catch (SQLException exception) {
            throw DatabaseException.sqlException(exception);
        }
    }
}
