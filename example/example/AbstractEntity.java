package example;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/** Sample input: the entity bean callbacks the sample beans share. */
public abstract class AbstractEntity implements EntityBean {
    protected EntityContext context;

    public void setEntityContext(EntityContext context) { this.context = context; }
    public void unsetEntityContext() { context = null; }
    public void ejbRemove() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
    public void ejbLoad() {}
    public void ejbStore() {}
}
