// Stand-in for the persistence framework's exception for a bean the default mapping cannot map.
package oracle.toplink.exceptions;

import java.util.List;

/**
 * Each factory puts the names straight into an English message and leaves the cause null, where
 * the framework's exceptions carry an error code and localized text.
 */
public class DefaultMappingException extends TopLinkException {
    public DefaultMappingException(String message) {
        super(message, null);
    }

    public static DefaultMappingException getterNotFound(String getter, String className) {
        return new DefaultMappingException("Getter [" + getter + "] not found on bean class [" + className + "]");
    }

    public static DefaultMappingException fieldNotFound(String field, String className) {
        return new DefaultMappingException("Field [" + field + "] not found on bean class [" + className + "]");
    }

    public static DefaultMappingException finderParameterTypeNotFound(String beanName, String finder, String type) {
        return new DefaultMappingException("Parameter type [" + type + "] of finder [" + finder + "] of bean [" + beanName + "] not found");
    }

    public static DefaultMappingException finderNotDefinedInHome(String beanName, String finder, List params) {
        return new DefaultMappingException("Finder [" + finder + "] with parameters " + params + " of bean [" + beanName + "] is not defined in its home interfaces");
    }

    public static DefaultMappingException ejbSelectNotDefinedInBean(String beanName, String method, List params) {
        return new DefaultMappingException("Select method [" + method + "] with parameters " + params + " is not defined in bean [" + beanName + "]");
    }

    public static DefaultMappingException finderNotStartWithFindOrEjbSelect(String beanName, String finder) {
        return new DefaultMappingException("Finder [" + finder + "] of bean [" + beanName + "] does not start with find or ejbSelect");
    }
}
