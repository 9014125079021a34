// Stand-in for the persistence framework's exception for a failed database call.
package oracle.toplink.exceptions;

import java.sql.SQLException;

public class DatabaseException extends TopLinkException {
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public static DatabaseException sqlException(SQLException exception) {
        return new DatabaseException("SQL error: " + exception.getMessage(), exception);
    }
}
