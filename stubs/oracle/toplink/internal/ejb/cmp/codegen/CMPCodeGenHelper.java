// Stand-in for the persistence framework's code generation helpers.
package oracle.toplink.internal.ejb.cmp.codegen;

public class CMPCodeGenHelper {
    /** The name of the generated collection class of a bean's cmr field. */
    public static String generateCollectionName(String beanName, String cmrFieldName) {
        return beanName + "_" + cmrFieldName + "_Collection";
    }
}
