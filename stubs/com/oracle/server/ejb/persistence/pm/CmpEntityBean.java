// Stand-in for the container's view of a generated CMP bean: the oc4j_ methods it calls.
package com.oracle.server.ejb.persistence.pm;

import javax.ejb.EntityBean;

public interface CmpEntityBean extends EntityBean {
    void oc4j_setEJBContext(CmpEntityContext ctx);
    CmpEntityContext oc4j_getEJBContext();
    boolean oc4j_isReadOnly();
}
