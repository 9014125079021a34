// Stand-in for the persistence framework's exception for a setting that fails validation.
package oracle.toplink.exceptions;

/**
 * Factories keep the cause and write the name into plain message text.
 */
public class ValidationException extends TopLinkException {
    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public static ValidationException cannotAcquireDataSource(Object name, Exception exception) {
        return new ValidationException("Cannot acquire data source [" + name + "]", exception);
    }

    public static ValidationException platformClassNotFound(Exception exception, String className) {
        return new ValidationException("Database platform class [" + className + "] not found", exception);
    }
}
