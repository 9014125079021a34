// Stand-in for the container's entity context type handed to generated beans.
package com.oracle.server.ejb.persistence.pm;

import javax.ejb.EntityContext;

public interface CmpEntityContext extends EntityContext {
}
