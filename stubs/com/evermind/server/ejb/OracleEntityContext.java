// Stand-in for the container's entity context: the bean it belongs to and its key.
package com.evermind.server.ejb;

import com.oracle.server.ejb.persistence.pm.CmpEntityContext;

import java.rmi.RemoteException;

public interface OracleEntityContext extends CmpEntityContext {
    Object getObject();
    void setPrimaryKey(Object pk) throws RemoteException;
}
