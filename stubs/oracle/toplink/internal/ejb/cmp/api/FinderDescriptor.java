// Stand-in for the persistence framework's CMP view of one finder.
package oracle.toplink.internal.ejb.cmp.api;

import java.util.List;

public interface FinderDescriptor {
    String getMethodName();
    List getParams();
    Class getReturnType();
    boolean isRemote();
    String getEjbql();
}
