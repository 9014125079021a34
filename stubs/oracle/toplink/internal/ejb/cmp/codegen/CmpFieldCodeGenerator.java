// Stand-in for the persistence framework's generator of one cmp field's code.
package oracle.toplink.internal.ejb.cmp.codegen;

import oracle.toplink.tools.codegen.NonreflectiveMethodDefinition;

public class CmpFieldCodeGenerator {
    public void amendClearFieldsForPoolingMethod(NonreflectiveMethodDefinition method) {
        throw new UnsupportedOperationException();
    }

    public void amendInitFieldsForCreateMethod(NonreflectiveMethodDefinition method) {
        throw new UnsupportedOperationException();
    }
}
