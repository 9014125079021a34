// Stand-in for the persistence framework's interface of an entity that keeps its own cache key and key vector.
package oracle.toplink.internal.descriptors;

import java.util.Vector;

import oracle.toplink.internal.identitymaps.CacheKey;

public interface TopLinkEntity {
    CacheKey _persistence_getCacheKey();
    void _persistence_setCacheKey(CacheKey key);
    Vector _persistence_getPKVector();
    void _persistence_setPKVector(Vector key);
}
