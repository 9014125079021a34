// Stand-in for the persistence framework's CMP finder view as plain data.
package oracle.toplink.internal.ejb.cmp.api.impl;

import java.util.List;

import oracle.toplink.internal.ejb.cmp.api.FinderDescriptor;

public class FinderDescriptorImpl implements FinderDescriptor {
    public String methodName;
    public List params;
    public Class returnType;
    public boolean isRemote;
    public String ejbql;

    public String getMethodName() { return methodName; }
    public List getParams() { return params; }
    public Class getReturnType() { return returnType; }
    public boolean isRemote() { return isRemote; }
    public String getEjbql() { return ejbql; }
}
