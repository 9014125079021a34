// Stand-in for the container's deployment data of one finder: plain data the container fills.
package com.oracle.server.ejb.persistence.deployment;

import java.util.List;

public class FinderDescriptor {
    public String methodName;
    public List methodParams;
    public boolean remoteQuery;
    public String ejbqlString;

    public String getMethodName() { return methodName; }
    public List getMethodParams() { return methodParams; }
    public boolean isRemoteQuery() { return remoteQuery; }
    public String getEjbqlString() { return ejbqlString; }
}
