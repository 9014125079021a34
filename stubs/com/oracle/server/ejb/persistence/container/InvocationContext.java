// Stand-in for the container's per-call invocation context.
package com.oracle.server.ejb.persistence.container;

import java.util.HashMap;
import java.util.Map;

public class InvocationContext {
    protected Object primaryKey;
    protected Object bean;
    protected WrapperObject wrapper;
    protected boolean local;
    protected boolean newContainerTransaction;
    protected Map properties = new HashMap();

    public InvocationContext(WrapperObject wrapper, boolean local, boolean newContainerTransaction) {
        this.wrapper = wrapper;
        this.local = local;
        this.newContainerTransaction = newContainerTransaction;
        if (wrapper != null) {
            primaryKey = wrapper.getPrimaryKey();
        }
    }

    public Object getPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(Object primaryKey) { this.primaryKey = primaryKey; }
    public Object getBean() { return bean; }
    public void setBean(Object bean) { this.bean = bean; }
    public WrapperObject getWrapperObject() { return wrapper; }
    public boolean isLocal() { return local; }
    public boolean isNewContainerTransaction() { return newContainerTransaction; }
    public Map getProperties() { return properties; }
}
