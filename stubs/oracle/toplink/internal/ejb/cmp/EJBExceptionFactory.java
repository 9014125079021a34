// Stand-in for the persistence framework's factory of the EJB exceptions the persistence manager raises; each message names its arguments.
package oracle.toplink.internal.ejb.cmp;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;

public class EJBExceptionFactory {
    private static EJBException ejbException(String message, Exception cause) {
        return new EJBException(message, cause);
    }

    public static EJBException mustUseManagedDataSource(String name) {
        return ejbException("Data source [" + name + "] must be a managed data source", null);
    }

    public static EJBException sequenceException(String beanName, Exception cause) {
        return ejbException("Error reading the sequence number of bean [" + beanName + "]", cause);
    }

    public static DuplicateKeyException duplicateKeyException(String beanName) {
        return new DuplicateKeyException("A bean [" + beanName + "] with this primary key already exists");
    }

    public static CreateException createWithNullPK(String beanName) {
        return new CreateException("Cannot create bean [" + beanName + "] with a null primary key");
    }

    public static EJBException createException(String beanName, Exception cause) {
        return ejbException("Error creating bean [" + beanName + "]", cause);
    }

    public static EJBException cannotCreateReadOnly(String beanName) {
        return ejbException("Cannot create read-only bean [" + beanName + "]", null);
    }

    public static EJBException errorExecutingEjbHome(String beanName, Exception cause) {
        return ejbException("Error executing a home method of bean [" + beanName + "]", cause);
    }

    public static EJBException internalErrorPrepareForBeanInvocation(Exception cause, String beanName, Object pk) {
        return ejbException("Error preparing bean [" + beanName + "] with key [" + pk + "] for invocation", cause);
    }

    public static EJBException cannotRemoveReadOnly(String beanName) {
        return ejbException("Cannot remove read-only bean [" + beanName + "]", null);
    }

    public static EJBException removeWithNullPK(String beanName) {
        return ejbException("Cannot remove bean [" + beanName + "] with a null primary key", null);
    }

    public static EJBException cannotRemovePK(Object pk, String beanName, Exception cause) {
        return ejbException("Cannot remove bean [" + beanName + "] with key [" + pk + "]", cause);
    }

    public static EJBException errorInNonTransactionalCommit(String beanName, Exception cause) {
        return ejbException("Error committing the local transaction of bean [" + beanName + "]", cause);
    }

    public static EJBException parameterDeleted(String methodPortion) {
        return ejbException("Parameter of [" + methodPortion + "] is a removed bean", null);
    }

    public static EJBException cannotUpdateReadOnly(String methodPortion, String beanName) {
        return ejbException("[" + methodPortion + "] cannot update read-only bean [" + beanName + "]", null);
    }

    public static EJBException cannotModifyRelationshipForCollectionSource(String methodPortion, String attributeName, String beanName) {
        return ejbException("[" + methodPortion + "] cannot modify relationship [" + attributeName + "] of read-only bean [" + beanName + "]", null);
    }

    public static EJBException cannotModifyRelationshipForCollectionTarget(String methodPortion, String attributeName, String beanName, String targetBeanName) {
        return ejbException("[" + methodPortion + "] cannot modify relationship [" + attributeName + "] of bean [" + beanName + "] to read-only bean [" + targetBeanName + "]", null);
    }

    public static EJBException cannotModifyRelationshipForOneToOneOrCollectionSetter(String methodPortion, String beanName, String targetBeanName) {
        return ejbException("[" + methodPortion + "] of bean [" + beanName + "] cannot set read-only bean [" + targetBeanName + "]", null);
    }
}
