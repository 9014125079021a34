/*
 * Turns an entity's finder and ejbSelect descriptors into named TopLink read queries registered on
 * the descriptor's query manager. buildQueryObjectForFinder resolves the parameter type names to
 * classes and finds the declared method by reflection. It searches the local home, then the remote
 * home, for find methods, and the bean class for ejbSelect methods. The method's return type then
 * picks a read-all or read-object query. findByPrimaryKey is skipped there and built separately
 * with one fixed argument. Any type or method that can't be resolved raises a
 * DefaultMappingException.
 */
package oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;
import com.oracle.server.ejb.persistence.deployment.FinderDescriptor;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.exceptions.DefaultMappingException;
import oracle.toplink.internal.helper.ConversionManager;
import oracle.toplink.internal.helper.Helper;
import oracle.toplink.internal.security.PrivilegedAccessHelper;
import oracle.toplink.internal.security.PrivilegedGetMethodReturnType;
import oracle.toplink.queryframework.ObjectLevelReadQuery;
import oracle.toplink.queryframework.ReadAllQuery;
import oracle.toplink.queryframework.ReadObjectQuery;

public class QueryGenerator
{
    protected EntityDescriptor entityDesc;
    protected ClassDescriptor tlDesc;

    public QueryGenerator(EntityDescriptor entityDesc, ClassDescriptor tlDesc)
    {
        this.entityDesc = entityDesc;
        this.tlDesc = tlDesc;
    }

    protected void buildQueryObjectForFinder(FinderDescriptor finderDesc)
    {
        // Find return type, if it is a findByPrimaryKey finder then skip 
        // this finder
        String finderMethodName = finderDesc.getMethodName();

        // Skipped here because buildQueryObjectForFindByPK builds this query on its own.
        if (finderMethodName.equals("findByPrimaryKey")){
            return ;
        }
        // create query Object here
        // find the method, first try to look for parameter classes
        List paramTypeStrings = finderDesc.getMethodParams();
        // Stays null for a finder without parameters; the method lookup and buildQueryObject both
        // take null to mean no arguments.
        Class[] parameterClasses = null;

        if (paramTypeStrings != null && !paramTypeStrings.isEmpty())
        {
            parameterClasses = new Class[paramTypeStrings.size()];
            // try to load all the class
            int index = 0;

            for (Iterator paramTypeStringIt = paramTypeStrings.iterator();
                paramTypeStringIt.hasNext();)
            {
                String paramTypeString = (String) paramTypeStringIt.next();

                try{
                    // Primitive names are checked first because a class loader can't load a type
                    // such as int by name.
                    Class parameterClass = ConversionManager.getPrimitiveClass(paramTypeString);
                    if ( parameterClass != null){
                        parameterClasses[index] = parameterClass;
                    }else{
                        parameterClasses[index] = 
                            entityDesc.getDeploymentClassLoader().loadClass(paramTypeString);
                    }
                }catch (ClassNotFoundException classNotFoundEx){
                    // The first name that can't be loaded aborts the whole finder.
                    throw DefaultMappingException.finderParameterTypeNotFound(entityDesc.getBeanName(),finderMethodName, paramTypeString);
                }
                // The index keeps parameterClasses in the descriptor's parameter order, which the
                // method lookup and the positional argument names both depend on.
                index++;
            }
        }
        Class returnType = null;
        // try to find the finder method in Home inteface
        if (finderMethodName.startsWith("find")){
            Class localHome = entityDesc.getLocalHomeInterfaceClass();
            // The remote home is searched only when there is no local home or it lacks a method
            // with these exact parameter classes.
            returnType = getMethodReturnType(finderMethodName,parameterClasses,localHome);
            if (returnType == null){
                // try to look for it in remote home
                Class remoteHome = entityDesc.getHomeInterfaceClass();
                returnType = getMethodReturnType(finderMethodName,parameterClasses,remoteHome);
            }
            // Null here means neither home interface yields the method.
            if (returnType == null){
                // if it filed to find from the home interface then this is not a 
                // valid finder
                throw DefaultMappingException.finderNotDefinedInHome(entityDesc.getBeanName(),finderMethodName, paramTypeStrings);
            }
        }else if (finderMethodName.startsWith("ejbSelect")){
           // try to look in bean class
            Class beanClass = entityDesc.getBeanClass();
            // ejbSelect methods are looked up on the bean class alone.
            returnType = getMethodReturnType(finderMethodName,parameterClasses,beanClass);
            if (returnType == null){
                // if it failed to find a valid ejbSelect method then this is not a 
                // valid ejb select method
                throw DefaultMappingException.ejbSelectNotDefinedInBean(entityDesc.getBeanName(),finderMethodName, paramTypeStrings);

            }
        }else{
            // the method should start with either find or ejbSelect,
            // if not then it is not a vild finder
            throw DefaultMappingException.finderNotStartWithFindOrEjbSelect(entityDesc.getBeanName(), finderMethodName);
        }

        // build the Query Object
        buildQueryObject(finderDesc,returnType,parameterClasses);
    }

    protected void buildQueryObjectForFindByPK(){

        // Takes one argument, named primaryKey and typed by the entity's primary key class.
        ReadObjectQuery query = new ReadObjectQuery(entityDesc.getBeanClass());

        query.setName("findByPrimaryKey");
        query.setCacheUsage(5);
        query.addArgument("primaryKey", entityDesc.getPrimaryKeyClass());

        //finally register it
        tlDesc.getQueryManager().addQuery(query);
    }

    protected void buildQueryObject(FinderDescriptor finderDesc, Class finderReturnType, Class[] parameterClasses){
        ObjectLevelReadQuery query = null;
        // Any Collection subtype gives a ReadAllQuery, and every other return type gives a
        // ReadObjectQuery. For example, Collection findByName(String) yields a ReadAllQuery named
        // findByName with one String argument named 1.
        if (Collection.class.isAssignableFrom(finderReturnType)){
           query = new ReadAllQuery();
        }else {
           query = new ReadObjectQuery();
        }
        query.setReferenceClass(entityDesc.getBeanClass());
        query.setName(finderDesc.getMethodName());
        query.setEJBQLString(finderDesc.getEjbqlString());
        query.setCacheUsage(5);
        if (parameterClasses != null)
        {
            // Arguments are named 1, 2 and so on in declaration order, to line up with EJB QL
            // input parameters ?1, ?2.
            for (int index = 1; index <= parameterClasses.length; index++)
            {
                String arg = "" + index;
                query.addArgument(arg, parameterClasses[index - 1]);
            }
        }
        //finally register it
        tlDesc.getQueryManager().addQuery(query);
    }

    /**
     * Returns null for a null class or when no matching method is found; callers use the null to
     * try the next interface or to throw.
     */
    protected Class getMethodReturnType(String methodName, Class[] parameters, Class theClass)
    {
        if (theClass == null)
            return null;

        Method method = null;
        try{
            method = Helper.getDeclaredMethod(theClass,methodName,parameters);
        }catch (NoSuchMethodException noSuchMethodEx){
            return null;
        }
       // When privileged access is in use, the return type is read inside doPrivileged, and a
       // failure there rethrows the wrapped cause.
       if (PrivilegedAccessHelper.shouldUsePrivilegedAccess()) {
            try {
                return (Class) AccessController.doPrivileged(new PrivilegedGetMethodReturnType(method));
            } catch (PrivilegedActionException ex) {
               throw (RuntimeException) ex.getCause();
            }
       }else {
            return PrivilegedAccessHelper.getMethodReturnType(method);
        }
    }
}
