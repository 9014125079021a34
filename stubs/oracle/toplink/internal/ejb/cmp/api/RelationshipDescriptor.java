// Stand-in for the persistence framework's CMP view of one relationship, from its source bean's side.
package oracle.toplink.internal.ejb.cmp.api;

public class RelationshipDescriptor {
    protected String sourceBeanName;
    protected String sourceCmrFieldName;
    protected boolean isSourceMany;
    protected boolean isSourceCascadeDelete;
    protected String targetBeanName;
    protected String targetCmrFieldName;
    protected boolean isTargetMany;
    protected boolean isTargetCascadeDelete;

    public RelationshipDescriptor(String sourceBeanName, String sourceCmrFieldName, boolean isSourceMany, boolean isSourceCascadeDelete,
                                  String targetBeanName, String targetCmrFieldName, boolean isTargetMany, boolean isTargetCascadeDelete) {
        this.sourceBeanName = sourceBeanName;
        this.sourceCmrFieldName = sourceCmrFieldName;
        this.isSourceMany = isSourceMany;
        this.isSourceCascadeDelete = isSourceCascadeDelete;
        this.targetBeanName = targetBeanName;
        this.targetCmrFieldName = targetCmrFieldName;
        this.isTargetMany = isTargetMany;
        this.isTargetCascadeDelete = isTargetCascadeDelete;
    }

    public String getSourceBeanName() { return sourceBeanName; }
    public String getSourceCmrFieldName() { return sourceCmrFieldName; }
    /** Whether the source side holds many targets. */
    public boolean isSourceMany() { return isSourceMany; }
    public String getTargetBeanName() { return targetBeanName; }
    public String getTargetCmrFieldName() { return targetCmrFieldName; }
}
