// Stand-in for the persistence framework's cache entry: an object under its primary key.
package oracle.toplink.internal.identitymaps;

import java.util.Vector;

public class CacheKey {
    protected Vector key;
    protected Object object;

    public CacheKey(Vector key, Object object) {
        this.key = key;
        this.object = object;
    }

    public Vector getKey() { return key; }
    public Object getObject() { return object; }
    public void setObject(Object object) { this.object = object; }
}
