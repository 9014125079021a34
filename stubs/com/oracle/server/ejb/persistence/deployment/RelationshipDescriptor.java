// Stand-in for the container's deployment data of one relationship: plain data the container fills.
package com.oracle.server.ejb.persistence.deployment;

public class RelationshipDescriptor {
    public RelationshipRoleDescriptor sourceRole;
    public RelationshipRoleDescriptor targetRole;
    public boolean bidirectional;
    public boolean synthetic;

    public RelationshipRoleDescriptor getSourceRole() { return sourceRole; }
    public RelationshipRoleDescriptor getTargetRole() { return targetRole; }
    public boolean isBidirectional() { return bidirectional; }
    public boolean isSynthetic() { return synthetic; }
}
