// Stand-in for the container's callback that allocates and releases bean instances and wrappers.
package com.oracle.server.ejb.persistence.container;

import com.oracle.server.ejb.persistence.pm.CmpEntityBean;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

public interface ContainerCallback {
    Object allocateBeanInstance(Object pk);
    void releaseBeanInstance(CmpEntityBean bean, Object pk, boolean canBeReused);
    EJBObject allocateRemoteWrapperInstance(Object pk);
    EJBLocalObject allocateLocalWrapperInstance(Object pk);
}
