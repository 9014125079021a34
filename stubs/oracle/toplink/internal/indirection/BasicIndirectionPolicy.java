// Stand-in for the persistence framework's indirection policy that keeps a reference behind a value holder.
package oracle.toplink.internal.indirection;

public class BasicIndirectionPolicy {
}
