// Stand-in for the container's deployment data of one relationship role: plain data the container fills.
package com.oracle.server.ejb.persistence.deployment;

public class RelationshipRoleDescriptor {
    public String beanName;
    public String cmrFieldName;
    public boolean many;
    public boolean cascadeDelete;

    public String getBeanName() { return beanName; }
    public String getCmrFieldName() { return cmrFieldName; }
    public boolean isMany() { return many; }
    public boolean isCascadeDelete() { return cascadeDelete; }
}
