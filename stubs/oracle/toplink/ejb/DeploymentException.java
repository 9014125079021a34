// Stand-in for the persistence framework's exception for a failed bean deployment.
package oracle.toplink.ejb;

import oracle.toplink.exceptions.TopLinkException;

public class DeploymentException extends TopLinkException {
    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }

    public static DeploymentException errorConnectingToDataSource(String name, Exception exception) {
        return new DeploymentException("Error connecting to data source [" + name + "]", exception);
    }
}
