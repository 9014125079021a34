// Stand-in for the container's client-view wrapper: its key, cached bean and deleted mark.
package com.oracle.server.ejb.persistence.container;

import com.oracle.server.ejb.persistence.pm.CmpEntityBean;

public interface WrapperObject {
    Object getPrimaryKey();
    CmpEntityBean getCachedBean();
    void setCachedBean(CmpEntityBean bean);
    void markDeleted();
    boolean isMarkDeleted();
}
