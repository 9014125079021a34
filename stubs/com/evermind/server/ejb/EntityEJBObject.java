// Stand-in for the container's entity client view, whose key the persistence manager can reset.
package com.evermind.server.ejb;

import com.oracle.server.ejb.persistence.container.WrapperObject;

public interface EntityEJBObject extends WrapperObject {
    void setPK_X(Object pk);
}
