// Stand-in for the EJB container: binds its data source and transaction manager in JNDI, deploys
// a jar of CMP beans through its persistence manager, and serves the beans' calls through client
// views (homes and wrappers) that make the persistence manager's startCall/endCall calls around
// the bean's own methods.
package com.evermind.server.ejb;

import com.oracle.server.ejb.persistence.container.InvocationContext;
import com.oracle.server.ejb.persistence.container.WrapperObject;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;
import com.oracle.server.ejb.persistence.pm.CmpEntityBean;
import com.oracle.server.ejb.persistence.pm.PersistenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.tools.ToolProvider;
import javax.transaction.TransactionManager;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.oc4j.sql.NonTransactionalConnectionFactory;

import org.w3c.dom.Element;

public class CmpContainer {
    public static final String PERSISTENCE_MANAGER_CLASS = "oracle.toplink.internal.ejb.cmp.oc4j.Oc4jPersistenceManager";
    public static final String TRANSACTION_MANAGER = "java:comp/TransactionManager";
    private static final SimpleTransactionManager TRANSACTIONS = new SimpleTransactionManager();

    /** Whether a client call made outside a transaction runs in a new container transaction. */
    public boolean transactionRequired;
    /** Bean name -> its persistence manager. */
    protected Map managers = new LinkedHashMap();
    protected Map descriptors = new LinkedHashMap();
    protected String mappingXml;
    /** Bean name -> the source generated for its concrete class. */
    protected Map sources = new LinkedHashMap();

    /** Makes the in-memory JNDI the default and binds the transaction manager there. */
    public CmpContainer() {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MemoryContextFactory.class.getName());
        bind(TRANSACTION_MANAGER, TRANSACTIONS);
    }

    public static void bind(String name, Object value) {
        try {
            new InitialContext().rebind(name, value);
        } catch (NamingException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Binds a data source over the in-memory HSQLDB database of that name. */
    public void bindDataSource(String name, String databaseName) {
        bind(name, new NonTransactionalConnectionFactory(databaseName));
    }

    /** Parses a deployment descriptor fragment with the JDK's DOM. */
    public static Element parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    public TransactionManager getTransactionManager() { return TRANSACTIONS; }
    public PersistenceManager getPersistenceManager(String beanName) { return (PersistenceManager)managers.get(beanName); }
    public EntityDescriptor getDescriptor(String beanName) { return (EntityDescriptor)descriptors.get(beanName); }
    public String getMappingXml() { return mappingXml; }
    public Map getSources() { return sources; }

    /**
     * Deploys a jar: preInit per bean, the jar's mapping XML, each bean's concrete class generated,
     * compiled and loaded, and postInit per bean.
     */
    public void deploy(List beans) {
        for (Iterator i = beans.iterator(); i.hasNext();) {
            EntityDescriptor desc = (EntityDescriptor)i.next();
            try {
                managers.put(desc.getBeanName(), Class.forName(PERSISTENCE_MANAGER_CLASS).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
            descriptors.put(desc.getBeanName(), desc);
            desc.container = this;
            getPersistenceManager(desc.getBeanName()).preInit(desc);
        }
        // A jar deployed before keeps the mapping XML saved then; a new one gets it written and saved.
        EntityDescriptor first = (EntityDescriptor)beans.get(0);
        if (first.getDeployedDescriptor() == null) {
            StringWriter xml = new StringWriter();
            getPersistenceManager(first.getBeanName()).getPMDescriptorContents(first, new PrintWriter(xml));
            mappingXml = xml.toString();
            try {
                File saved = File.createTempFile("toplink-ejb-jar", ".xml");
                saved.deleteOnExit();
                Files.write(saved.toPath(), mappingXml.getBytes(StandardCharsets.UTF_8));
                for (Iterator i = beans.iterator(); i.hasNext();) {
                    ((EntityDescriptor)i.next()).deployedDescriptor = saved.getPath();
                }
            } catch (java.io.IOException exception) {
                throw new IllegalStateException(exception);
            }
        }
        for (Iterator i = beans.iterator(); i.hasNext();) {
            EntityDescriptor desc = (EntityDescriptor)i.next();
            StringWriter source = new StringWriter();
            getPersistenceManager(desc.getBeanName()).generateBeanSubclass(desc, new PrintWriter(source));
            sources.put(desc.getBeanName(), source.toString());
            desc.concreteBeanClass = compileAndLoad(desc, source.toString());
        }
        for (Iterator i = beans.iterator(); i.hasNext();) {
            EntityDescriptor desc = (EntityDescriptor)i.next();
            getPersistenceManager(desc.getBeanName()).postInit(desc);
        }
    }

    public void undeploy() {
        for (Iterator i = descriptors.values().iterator(); i.hasNext();) {
            EntityDescriptor desc = (EntityDescriptor)i.next();
            getPersistenceManager(desc.getBeanName()).undeploy(desc);
        }
    }

    /** Compiles a generated class against the running classpath and loads it over the jar's loader. */
    public static Class compileAndLoad(EntityDescriptor desc, String source) {
        try {
            String className = desc.getBeanClass().getPackage().getName() + "."
                + desc.getConcreteBeanClassName().substring(desc.getConcreteBeanClassName().lastIndexOf('.') + 1);
            File dir = Files.createTempDirectory("cmp").toFile();
            File file = new File(dir, className.replace('.', '/') + ".java");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
            int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-classpath",
                System.getProperty("java.class.path"), "-d", dir.getPath(), file.getPath());
            if (result != 0) {
                throw new IllegalStateException("Generated class " + className + " does not compile");
            }
            return new URLClassLoader(new URL[] { dir.toURI().toURL() }, desc.getDeploymentClassLoader()).loadClass(className);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** The bean's local or remote home. */
    public Object getHome(String beanName, boolean local) {
        EntityDescriptor desc = (EntityDescriptor)descriptors.get(beanName);
        Class home = local ? desc.getLocalHomeInterfaceClass() : desc.getHomeInterfaceClass();
        return Proxy.newProxyInstance(home.getClassLoader(), new Class[] { home }, new ClientView(desc, local, null, true));
    }

    /** A client view of the bean with that key, which is also the container's wrapper. */
    public Object newWrapper(EntityDescriptor desc, Object pk, boolean local) {
        Class view = local ? desc.getLocalInterfaceClass() : desc.getRemoteInterfaceClass();
        return Proxy.newProxyInstance(view.getClassLoader(), new Class[] { view, EntityEJBObject.class }, new ClientView(desc, local, pk, false));
    }

    /** A pooled or new instance of the concrete bean class, with a context for that key. */
    public Object allocateBean(EntityDescriptor desc, Object pk) throws Exception {
        CmpEntityBean bean = desc.pool.isEmpty() ? null : (CmpEntityBean)desc.pool.remove(desc.pool.size() - 1);
        OracleEntityContext context = (OracleEntityContext)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { OracleEntityContext.class },
            new EntityContextHandler(desc, pk));
        if (bean == null) {
            bean = (CmpEntityBean)desc.getConcreteBeanClass().getDeclaredConstructor().newInstance();
            bean.setEntityContext(context);
        } else {
            bean.oc4j_setEJBContext(context);
        }
        ((EntityContextHandler)Proxy.getInvocationHandler(context)).bean = bean;
        return bean;
    }

    /** Invokes the bean's method of that name and argument count. */
    static Object invokeBean(Object bean, String name, Object[] args) throws Throwable {
        int count = args == null ? 0 : args.length;
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                try {
                    return method.invoke(bean, args);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The entity context the container gives each allocated bean; it keeps the bean's client views. */
    class EntityContextHandler implements java.lang.reflect.InvocationHandler {
        EntityDescriptor desc;
        Object pk;
        Object bean;
        Object remoteView;
        Object localView;

        EntityContextHandler(EntityDescriptor desc, Object pk) {
            this.desc = desc;
            this.pk = pk;
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
            case "getObject": return bean;
            case "getPrimaryKey": return pk;
            case "setPrimaryKey": pk = args[0]; return null;
            case "getEJBObject": return remoteView == null ? remoteView = newWrapper(desc, pk, false) : remoteView;
            case "getEJBLocalObject": return localView == null ? localView = newWrapper(desc, pk, true) : localView;
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            // Other EntityContext methods, such as getEJBHome, setRollbackOnly, getRollbackOnly or
            // getCallerPrincipal, throw UnsupportedOperationException here, though an EJB
            // container supports them.
            default: throw new UnsupportedOperationException(method.getName());
            }
        }
    }

    /**
     * A home, or a wrapper carrying a key, a cached bean and a deleted mark: each call becomes the
     * persistence manager's calls around the bean's own method.
     */
    class ClientView implements java.lang.reflect.InvocationHandler {
        EntityDescriptor desc;
        boolean local;
        Object pk;
        boolean isHome;
        CmpEntityBean cachedBean;
        boolean deleted;

        ClientView(EntityDescriptor desc, boolean local, Object pk, boolean isHome) {
            this.desc = desc;
            this.local = local;
            this.pk = pk;
            this.isHome = isHome;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (!isHome) {
                switch (name) {
                case "getPrimaryKey": return pk;
                case "setPK_X": pk = args[0]; return null;
                case "getCachedBean": return cachedBean;
                case "setCachedBean": cachedBean = (CmpEntityBean)args[0]; return null;
                case "markDeleted": deleted = true; return null;
                case "isMarkDeleted": return deleted;
                case "isIdentical": return args[0] instanceof WrapperObject && pk.equals(((WrapperObject)args[0]).getPrimaryKey());
                case "getEJBHome": case "getEJBLocalHome": return getHome(desc.getBeanName(), local);
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "toString": return desc.getBeanName() + "[" + pk + "]";
                }
            }
            // With transactionRequired, a call made outside a transaction runs in a new one.
            boolean started = transactionRequired && TRANSACTIONS.getTransaction() == null;
            // An EJB container applies each method's transaction attribute from the deployment
            // descriptor; here one flag decides for every call, and only whether a missing
            // transaction is started.
            if (started) {
                TRANSACTIONS.begin();
            }
            try {
                Object result = serve(proxy, method, args, started);
                if (started) {
                    started = false;
                    TRANSACTIONS.commit();
                }
                return result;
            } finally {
                if (started) {
                    TRANSACTIONS.rollback();
                }
            }
        }

        private Object serve(Object proxy, Method method, Object[] args, boolean newTransaction) throws Throwable {
            String name = method.getName();
            PersistenceManager pm = getPersistenceManager(desc.getBeanName());
            if (isHome) {
                InvocationContext cxt = new InvocationContext(null, local, newTransaction);
                if (name.equals("create")) {
                    return call(pm, 1, cxt, "ejbCreate", args);
                } else if (name.startsWith("find")) {
                    List arguments = args == null ? Collections.EMPTY_LIST : Arrays.asList(args);
                    if (Collection.class.isAssignableFrom(method.getReturnType())) {
                        return pm.findMultiValuedBean(cxt, method, arguments);
                    }
                    return Enumeration.class.isAssignableFrom(method.getReturnType()) ? pm.findEnumeration(cxt, method, arguments)
                        : pm.findSingleValuedBean(cxt, method, arguments);
                }
                // Every other home method goes to a bean method named from it, so EJBHome.remove
                // and getEJBMetaData become ejbHomeRemove and ejbHomeGetEJBMetaData, where an EJB
                // container serves them itself.
                return call(pm, 3, cxt, "ejbHome" + Character.toUpperCase(name.charAt(0)) + name.substring(1), args);
            }
            InvocationContext cxt = new InvocationContext((WrapperObject)proxy, local, newTransaction);
            if (name.equals("remove")) {
                return call(pm, 4, cxt, "ejbRemove", null);
            }
            for (int i = 0; args != null && i < args.length; i++) {
                pm.checkIfParameterRemoved(args[i] instanceof WrapperObject ? args[i] : null, name);
            }
            // EJBObject methods an EJB container serves itself, such as getHandle, reach the bean
            // here as a bean method of the same name.
            return call(pm, 2, cxt, name, args);
        }

        /** startCall, the bean's method (and createBean or removeBean), endCall. */
        private Object call(PersistenceManager pm, int type, InvocationContext cxt, String method, Object[] args) throws Throwable {
            pm.startCall(type, cxt);
            Throwable thrown = null;
            try {
                Object result = invokeBean(cxt.getBean(), method, args);
                if (type == 1) {
                    pm.createBean(cxt);
                    OracleEntityContext context = (OracleEntityContext)((CmpEntityBean)cxt.getBean()).oc4j_getEJBContext();
                    context.setPrimaryKey(cxt.getPrimaryKey());
                    invokeBean(cxt.getBean(), "ejbPostCreate", args);
                    return local ? (Object)context.getEJBLocalObject() : context.getEJBObject();
                } else if (type == 4) {
                    pm.removeBean(cxt);
                }
                return result;
            } catch (Throwable exception) {
                thrown = exception;
                throw exception;
            } finally {
                pm.endCall(type, cxt, thrown);
            }
        }
    }
}
