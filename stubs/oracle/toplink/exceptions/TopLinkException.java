// Stand-in for the persistence framework's base runtime exception.
package oracle.toplink.exceptions;

public class TopLinkException extends RuntimeException {
    public TopLinkException(String message, Throwable cause) {
        super(message, cause);
    }
}
