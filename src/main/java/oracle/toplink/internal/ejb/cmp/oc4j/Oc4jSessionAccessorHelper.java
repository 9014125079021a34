package oracle.toplink.internal.ejb.cmp.oc4j;

import com.evermind.server.ejb.OracleEntityContext;

import javax.ejb.EntityContext;

import oracle.toplink.internal.ejb.cmp.PersistenceManagerBase;
import oracle.toplink.internal.ejb.cmp.SessionAccessorHelper;
import oracle.toplink.internal.ejb.cmp.TopLinkCmpEntity;

/**
 * Accessor helper class to access the 
 * Oc4j PersistenceManager associated with an EntityBean.
 * 
 */
public class Oc4jSessionAccessorHelper implements SessionAccessorHelper {

    /**
     * Return the PersistenceManager for an EntityBean.
     *
     * @param  ctx the context passed into the EntityBean.
     *
     * @return the PersistenceManager of the entity behind the context.
     */
    public PersistenceManagerBase getPersistenceManager(EntityContext ctx){
        // The context must be an OracleEntityContext whose object is a TopLinkCmpEntity, or a
        // ClassCastException is thrown.
        TopLinkCmpEntity entity = (TopLinkCmpEntity)((OracleEntityContext)ctx).getObject();
        return entity.getPersistenceManagerTopLink();
    }
}
