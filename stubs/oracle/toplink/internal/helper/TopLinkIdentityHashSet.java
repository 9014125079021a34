// Stand-in for the persistence framework's set that tells its elements apart by identity.
package oracle.toplink.internal.helper;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

public class TopLinkIdentityHashSet extends AbstractSet {
    private final IdentityHashMap map = new IdentityHashMap();

    public boolean add(Object object) {
        return map.put(object, object) == null;
    }

    public Iterator iterator() {
        return map.keySet().iterator();
    }

    public int size() {
        return map.size();
    }
}
