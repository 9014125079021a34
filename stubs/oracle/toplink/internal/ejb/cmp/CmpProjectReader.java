// Stand-in for the persistence framework's reader of the mapping XML that XMLProjectWriter wrote.
package oracle.toplink.internal.ejb.cmp;

import oracle.toplink.internal.ejb.cmp.api.impl.AbstractCmpDom;
import oracle.toplink.sessions.Project;

public class CmpProjectReader {
    protected String deployedDescriptor;
    protected AbstractCmpDom cmpDom;
    protected ClassLoader loader;

    public CmpProjectReader(String deployedDescriptor, AbstractCmpDom cmpDom, ClassLoader loader) {
        this.deployedDescriptor = deployedDescriptor;
        this.cmpDom = cmpDom;
        this.loader = loader;
    }

    public Project readProject() {
        throw new UnsupportedOperationException();
    }
}
