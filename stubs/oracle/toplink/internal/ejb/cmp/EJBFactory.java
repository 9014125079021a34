// Stand-in for the persistence framework's bean factory: new bean instances, primary keys, and the container's allocation calls.
package oracle.toplink.internal.ejb.cmp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;

import oracle.toplink.internal.ejb.cmp.api.EntityDescriptor;
import oracle.toplink.internal.helper.ConversionManager;
import oracle.toplink.mappings.DirectToFieldMapping;
import oracle.toplink.queryframework.ObjectBuildingQuery;
import oracle.toplink.sessions.DatabaseRecord;
import oracle.toplink.sessions.UnitOfWork;

public abstract class EJBFactory {
    protected PersistenceManagerBase persistenceManager;
    protected EntityDescriptor entityDescriptor;

    public EJBFactory(PersistenceManagerBase pm, EntityDescriptor descriptor) {
        this.persistenceManager = pm;
        this.entityDescriptor = descriptor;
    }

    public PersistenceManagerBase getPersistenceManager() { return persistenceManager; }
    public EntityDescriptor getEntityDescriptor() { return entityDescriptor; }

    /** A new instance of the concrete bean class, tied to this factory's persistence manager. */
    public TopLinkCmpEntity createBean() {
        try {
            TopLinkCmpEntity bean = (TopLinkCmpEntity)entityDescriptor.getConcreteBeanClass().getDeclaredConstructor().newInstance();
            bean.setPersistenceManagerTopLink(persistenceManager);
            return bean;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot instantiate " + entityDescriptor.getConcreteBeanClassName(), exception);
        }
    }

    public Object createKeyUsingBean(TopLinkCmpEntity bean) {
        return buildKey(bean, false);
    }

    public Object createKeyFromRow(DatabaseRecord row, ObjectBuildingQuery query, Vector primaryKey) {
        return buildKey(row, true);
    }

    /** Reads the key from the bean's fields again and gives it to the bean. */
    public Object refreshKeyUsingBean(TopLinkCmpEntity bean) {
        Object pk = createKeyUsingBean(bean);
        bean.setPrimaryKeyTopLink(pk);
        return pk;
    }

    /** The key's values in the order of the descriptor's primary key fields. */
    public Vector createPrimaryKeyVector(Object key) {
        Vector vector = new Vector();
        if (entityDescriptor.hasUnknownPrimaryKey() || entityDescriptor.getPrimaryKeyFieldName() != null) {
            vector.add(key);
            return vector;
        }
        try {
            Field[] fields = key.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getModifiers() == Modifier.PUBLIC) {
                    vector.add(fields[i].get(key));
                }
            }
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
        return vector;
    }

    /**
     * A single-field key is that field's value (tl_unknown_pk for an Object key); a compound key
     * is a new key class instance with each public field set. Null when a key value is null.
     */
    protected Object buildKey(Object source, boolean isRow) {
        if (entityDescriptor.hasUnknownPrimaryKey()) {
            return keyValue("tl_unknown_pk", CmpEnvironment.UNKNOWN_PK_CLASS_FIELD_TYPE, source, isRow);
        }
        Class pkClass = entityDescriptor.getPrimaryKeyClass();
        if (entityDescriptor.getPrimaryKeyFieldName() != null) {
            return keyValue(entityDescriptor.getPrimaryKeyFieldName(), pkClass, source, isRow);
        }
        try {
            Object key = pkClass.getDeclaredConstructor().newInstance();
            Field[] fields = pkClass.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getModifiers() == Modifier.PUBLIC) {
                    Object value = keyValue(fields[i].getName(), fields[i].getType(), source, isRow);
                    if (value == null) {
                        return null;
                    }
                    fields[i].set(key, value);
                }
            }
            return key;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot build key " + pkClass.getName(), exception);
        }
    }

    private Object keyValue(String attribute, Class type, Object source, boolean isRow) {
        DirectToFieldMapping mapping = (DirectToFieldMapping)entityDescriptor.getDescriptor().getMappingForAttributeName(attribute);
        Object value = isRow ? ((DatabaseRecord)source).get(mapping.getFieldName()) : mapping.getAttributeValueFromObject(source);
        return ConversionManager.getDefaultManager().convertObject(value, type);
    }

    public abstract EJBObject getEJBObjectFor(TopLinkCmpEntity bean);

    public abstract EJBLocalObject getEJBLocalObjectFor(TopLinkCmpEntity bean);

    public abstract EJBObject allocateEJBObject(Object key, TopLinkCmpEntity bean);

    public abstract EJBLocalObject allocateEJBLocalObject(Object key, TopLinkCmpEntity bean);

    public abstract EntityContext allocateContextIfRequired(TopLinkCmpEntity bean, EJBObject ejbObject);

    public abstract EntityContext allocateContextIfRequired(TopLinkCmpEntity bean, EJBLocalObject ejbLocalObject);

    public abstract TopLinkCmpEntity allocateBean(Object pk, UnitOfWork uow);

    public abstract void releaseBean(TopLinkCmpEntity bean);

    /** Gives a read-only bean, built from its row, its key. */
    public abstract void setPKInReadOnlyBean(TopLinkCmpEntity bean);
}
