// Stand-in for the persistence framework's message catalogue: the key followed by its arguments.
package oracle.toplink.internal.localization;

import java.util.Arrays;

public class TraceLocalization {
    public static String buildMessage(String key, Object[] args) {
        return key + " " + Arrays.toString(args);
    }
}
