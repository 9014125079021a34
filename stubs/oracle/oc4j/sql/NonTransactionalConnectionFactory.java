// Stand-in for the container's managed data source, over an in-memory HSQLDB database: plain
// getConnection for writes, auto-commit non-transactional connections for reads.
package oracle.oc4j.sql;

import java.sql.Connection;
import java.sql.SQLException;

import org.hsqldb.jdbc.JDBCDataSource;

public class NonTransactionalConnectionFactory extends JDBCDataSource {
    public NonTransactionalConnectionFactory(String databaseName) {
        setUrl("jdbc:hsqldb:mem:" + databaseName);
        setUser("SA");
        setPassword("");
    }

    public Connection getNonTransactionalConnection() throws SQLException {
        return getConnection();
    }

    public Connection getNonTransactionalConnection(String user, String password) throws SQLException {
        return getConnection(user, password);
    }
}
