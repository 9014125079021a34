// Stand-in for the persistence framework's descriptor: how one class maps to its table, with its policies and named queries.
package oracle.toplink.descriptors;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import oracle.toplink.descriptors.copying.AbstractCopyPolicy;
import oracle.toplink.internal.descriptors.ObjectBuilder;
import oracle.toplink.internal.ejb.cmp.LifeCycleManager;
import oracle.toplink.internal.identitymaps.CacheKey;
import oracle.toplink.internal.sessions.AbstractSession;
import oracle.toplink.mappings.DatabaseMapping;
import oracle.toplink.queryframework.DatabaseQuery;

/**
 * Plain holder of one class's mapping: setters and adders store settings, each nested policy
 * starts from its defaults, and addMapping links every mapping back to this descriptor.
 */
public class ClassDescriptor {
    protected Class javaClass;
    protected Vector tableNames = new Vector();
    protected Vector primaryKeyFieldNames = new Vector();
    protected Vector mappings = new Vector();
    protected String sequenceNumberName;
    protected String sequenceNumberFieldName;
    protected boolean shouldBeReadOnly;
    protected QueryManager queryManager = new QueryManager();
    protected InstantiationPolicy instantiationPolicy = new InstantiationPolicy();
    protected CMPPolicy cmpPolicy = new CMPPolicy();
    protected CacheInvalidationPolicy cacheInvalidationPolicy = new CacheInvalidationPolicy();
    protected InheritancePolicy inheritancePolicy = new InheritancePolicy();
    protected AbstractCopyPolicy copyPolicy;
    protected ObjectBuilder objectBuilder = new ObjectBuilder(this);

    public Class getJavaClass() { return javaClass; }
    public void setJavaClass(Class javaClass) { this.javaClass = javaClass; }
    public Vector getTableNames() { return tableNames; }
    public void addTableName(String tableName) { tableNames.add(tableName); }
    public String getTableName() { return (String)tableNames.firstElement(); }
    public Vector getPrimaryKeyFieldNames() { return primaryKeyFieldNames; }
    public void addPrimaryKeyFieldName(String fieldName) { primaryKeyFieldNames.add(fieldName); }
    public Vector getMappings() { return mappings; }
    public String getSequenceNumberName() { return sequenceNumberName; }
    public void setSequenceNumberName(String name) { this.sequenceNumberName = name; }
    public String getSequenceNumberFieldName() { return sequenceNumberFieldName; }
    public void setSequenceNumberFieldName(String name) { this.sequenceNumberFieldName = name; }
    public boolean usesSequenceNumbers() { return sequenceNumberFieldName != null; }
    public boolean shouldBeReadOnly() { return shouldBeReadOnly; }
    public void setShouldBeReadOnly(boolean readOnly) { this.shouldBeReadOnly = readOnly; }
    public QueryManager getQueryManager() { return queryManager; }
    public InstantiationPolicy getInstantiationPolicy() { return instantiationPolicy; }
    public CMPPolicy getCMPPolicy() { return cmpPolicy; }
    public CacheInvalidationPolicy getCacheInvalidationPolicy() { return cacheInvalidationPolicy; }
    public InheritancePolicy getInheritancePolicy() { return inheritancePolicy; }
    /**
     * This stub gives InheritancePolicy no way to set its parent class, so every descriptor here
     * counts as a root, unlike the framework, where a child descriptor names its parent.
     */
    public boolean isChildDescriptor() { return inheritancePolicy.getParentClass() != null; }
    public AbstractCopyPolicy getCopyPolicy() { return copyPolicy; }
    public void setCopyPolicy(AbstractCopyPolicy copyPolicy) { this.copyPolicy = copyPolicy; }
    public ObjectBuilder getObjectBuilder() { return objectBuilder; }

    public void addMapping(DatabaseMapping mapping) {
        mapping.setDescriptor(this);
        mappings.add(mapping);
    }

    public DatabaseMapping getMappingForAttributeName(String attributeName) {
        for (Iterator i = mappings.iterator(); i.hasNext();) {
            DatabaseMapping mapping = (DatabaseMapping)i.next();
            if (mapping.getAttributeName().equals(attributeName)) {
                return mapping;
            }
        }
        return null;
    }

    /** The descriptor's named queries. */
    public static class QueryManager {
        protected Hashtable queries = new Hashtable();

        public void addQuery(DatabaseQuery query) { queries.put(query.getName(), query); }
        public DatabaseQuery getQuery(String name) { return (DatabaseQuery)queries.get(name); }
        public Hashtable getQueries() { return queries; }
    }

    /** New instances come from a factory object's method, named at deployment. */
    public static class InstantiationPolicy {
        protected Object factory;
        protected String factoryMethodName;

        public void useFactoryInstantiationPolicy(Object factory, String methodName) {
            this.factory = factory;
            this.factoryMethodName = methodName;
        }

        public Object buildNewInstance() {
            try {
                // The factory method is looked up by name on each call and must be public with no
                // parameters; a reflection failure surfaces as IllegalStateException, where the
                // framework raises its own descriptor exception.
                Method method = factory.getClass().getMethod(factoryMethodName);
                return method.invoke(factory);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot instantiate through " + factoryMethodName, exception);
            }
        }
    }

    /**
     * CMP settings: when a create is written (0 at commit, 1 after ejbCreate, 2 after
     * ejbPostCreate) and the bean's life cycle manager.
     */
    public static class CMPPolicy {
        protected int nonDeferredCreateTime;
        protected LifeCycleManager lifeCycleManager;

        public int getNonDeferredCreateTime() { return nonDeferredCreateTime; }
        public void setNonDeferredCreateTime(int time) { this.nonDeferredCreateTime = time; }
        public LifeCycleManager getLifeCycleManager() { return lifeCycleManager; }
        public void setLifeCycleManager(LifeCycleManager manager) { this.lifeCycleManager = manager; }

        public void invokeEJBLoad(Object bean, AbstractSession session) {
            lifeCycleManager.invokeEJBLoad(bean, session);
        }
    }

    /** Cached objects never expire. */
    public static class CacheInvalidationPolicy {
        public boolean isInvalidated(CacheKey key) {
            return false;
        }
    }

    /** The parent class of a child descriptor, null for a root. */
    public static class InheritancePolicy {
        protected Class parentClass;

        public Class getParentClass() { return parentClass; }
    }
}
