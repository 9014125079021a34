// Stand-in for the container's persistence-manager plug-in interface: the calls the container makes.
package com.oracle.server.ejb.persistence.pm;

import com.oracle.server.ejb.persistence.container.InvocationContext;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * Declarations only: the deployment hooks take the bean's EntityDescriptor, and each per-call hook
 * takes the InvocationContext of the call in progress.
 */
public interface PersistenceManager {
    void preInit(EntityDescriptor desc);
    void getPMDescriptorContents(EntityDescriptor desc, PrintWriter out);
    void generateBeanSubclass(EntityDescriptor desc, PrintWriter out);
    void postInit(EntityDescriptor desc);
    void undeploy(EntityDescriptor desc);
    void shutdown(int reason);
    void startCall(int type, InvocationContext cxt) throws NoSuchObjectException;
    void endCall(int type, InvocationContext cxt, Throwable t);
    void createBean(InvocationContext cxt) throws CreateException;
    void removeBean(InvocationContext cxt) throws RemoveException;
    Object findSingleValuedBean(InvocationContext cxt, Method finder, List args) throws FinderException;
    Collection findMultiValuedBean(InvocationContext cxt, Method finder, List args) throws FinderException;
    Enumeration findEnumeration(InvocationContext cxt, Method finder, List args) throws FinderException;
    void checkIfParameterRemoved(Object wrapper, String methodPortion);
}
