// Stand-in for the EJB container: the steps it takes to deploy a jar of CMP beans through its
// persistence manager and to serve the beans' calls.
package com.evermind.server.ejb;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.toplink.internal.ejb.cmp.oc4j.Oc4jPersistenceManager;

import org.w3c.dom.Element;

public class CmpContainer {
    /** Bean name -> its persistence manager. */
    protected Map managers = new LinkedHashMap();
    protected String mappingXml;
    /** Bean name -> the source generated for its concrete class. */
    protected Map sources = new LinkedHashMap();

    /** Parses a deployment descriptor fragment with the JDK's DOM. */
    public static Element parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    public Oc4jPersistenceManager getPersistenceManager(String beanName) { return (Oc4jPersistenceManager)managers.get(beanName); }
    public String getMappingXml() { return mappingXml; }
    public Map getSources() { return sources; }

    /**
     * Deploys a jar: preInit per bean, the jar's mapping XML, each bean's concrete class generated,
     * compiled and loaded, and postInit per bean.
     */
    public void deploy(List descriptors) {
        for (Iterator i = descriptors.iterator(); i.hasNext();) {
            EntityDescriptor desc = (EntityDescriptor)i.next();
            Oc4jPersistenceManager pm = new Oc4jPersistenceManager();
            pm.preInit(desc);
            managers.put(desc.getBeanName(), pm);
        }
        EntityDescriptor first = (EntityDescriptor)descriptors.get(0);
        StringWriter xml = new StringWriter();
        getPersistenceManager(first.getBeanName()).getPMDescriptorContents(first, new PrintWriter(xml));
        mappingXml = xml.toString();
        for (Iterator i = descriptors.iterator(); i.hasNext();) {
            EntityDescriptor desc = (EntityDescriptor)i.next();
            StringWriter source = new StringWriter();
            getPersistenceManager(desc.getBeanName()).generateBeanSubclass(desc, new PrintWriter(source));
            sources.put(desc.getBeanName(), source.toString());
            desc.concreteBeanClass = compileAndLoad(desc, source.toString());
        }
        for (Iterator i = descriptors.iterator(); i.hasNext();) {
            EntityDescriptor desc = (EntityDescriptor)i.next();
            getPersistenceManager(desc.getBeanName()).postInit(desc);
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
}
