// Stand-in for the persistence framework's reader of the mapping XML that XMLProjectWriter wrote, saved by an earlier deployment.
package oracle.toplink.internal.ejb.cmp;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.internal.ejb.cmp.api.impl.AbstractCmpDom;
import oracle.toplink.internal.helper.ConversionManager;
import oracle.toplink.mappings.CollectionMapping;
import oracle.toplink.mappings.DirectToFieldMapping;
import oracle.toplink.mappings.ForeignReferenceMapping;
import oracle.toplink.mappings.ManyToManyMapping;
import oracle.toplink.mappings.OneToManyMapping;
import oracle.toplink.mappings.OneToOneMapping;
import oracle.toplink.mappings.SerializedObjectMapping;
import oracle.toplink.queryframework.ObjectLevelReadQuery;
import oracle.toplink.queryframework.ReadAllQuery;
import oracle.toplink.queryframework.ReadObjectQuery;
import oracle.toplink.sessions.DatabaseLogin;
import oracle.toplink.sessions.Project;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * readProject parses the saved XML in one pass: the login from the first login element, then one
 * ClassDescriptor per descriptor element, whose table, primary-key, mapping and query children are
 * applied in document order. An absent attribute reads as null, and every class name resolves
 * first as a primitive through ConversionManager, then through the given loader without
 * initialization. Any failure, parse or class loading alike, comes out as one
 * IllegalStateException naming the file.
 */
public class CmpProjectReader {
    protected String deployedDescriptor;
    protected AbstractCmpDom cmpDom;
    protected ClassLoader loader;

    /** deployedDescriptor is the path of the saved mapping XML; classes load through loader. */
    public CmpProjectReader(String deployedDescriptor, AbstractCmpDom cmpDom, ClassLoader loader) {
        this.deployedDescriptor = deployedDescriptor;
        this.cmpDom = cmpDom;
        this.loader = loader;
    }

    public Project readProject() {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(deployedDescriptor)).getDocumentElement();
            Project project = new Project();
            project.setName(value(root, "name"));
            Element loginElement = (Element)root.getElementsByTagName("login").item(0);
            DatabaseLogin login = new DatabaseLogin();
            login.setPlatformClassName(value(loginElement, "platform-class"));
            login.setSequenceTableName(value(loginElement, "sequence-table"));
            login.setSequenceNameFieldName(value(loginElement, "sequence-name-field"));
            login.setSequenceCounterFieldName(value(loginElement, "sequence-counter-field"));
            project.setLogin(login);
            NodeList descriptors = root.getElementsByTagName("descriptor");
            for (int d = 0; d < descriptors.getLength(); d++) {
                project.addDescriptor(readDescriptor((Element)descriptors.item(d)));
            }
            return project;
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot read project " + deployedDescriptor, exception);
        }
    }

    private ClassDescriptor readDescriptor(Element element) throws ClassNotFoundException {
        ClassDescriptor descriptor = new ClassDescriptor();
        descriptor.setJavaClass(load(value(element, "class")));
        descriptor.setShouldBeReadOnly(Boolean.parseBoolean(value(element, "read-only")));
        descriptor.setSequenceNumberName(value(element, "sequence-name"));
        descriptor.setSequenceNumberFieldName(value(element, "sequence-field"));
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element)) {
                continue;
            }
            Element child = (Element)children.item(i);
            String tag = child.getTagName();
            if (tag.equals("table")) {
                descriptor.addTableName(value(child, "name"));
            } else if (tag.equals("primary-key")) {
                descriptor.addPrimaryKeyFieldName(value(child, "field"));
            } else if (tag.equals("mapping")) {
                readMapping(descriptor, child);
            } else if (tag.equals("query")) {
                // Any query type but read-all, such as read-object, builds a ReadObjectQuery.
                ObjectLevelReadQuery query = value(child, "type").equals("read-all") ? (ObjectLevelReadQuery)new ReadAllQuery() : new ReadObjectQuery();
                query.setName(value(child, "name"));
                query.setReferenceClass(load(value(child, "reference-class")));
                query.setCacheUsage(Integer.parseInt(value(child, "cache-usage")));
                query.setEJBQLString(value(child, "ejbql"));
                NodeList arguments = child.getElementsByTagName("argument");
                for (int a = 0; a < arguments.getLength(); a++) {
                    query.addArgument(value((Element)arguments.item(a), "name"), load(value((Element)arguments.item(a), "type")));
                }
                descriptor.getQueryManager().addQuery(query);
            }
        }
        return descriptor;
    }

    private void readMapping(ClassDescriptor descriptor, Element element) throws ClassNotFoundException {
        String type = value(element, "type");
        if (type.equals("direct") || type.equals("serialized")) {
            DirectToFieldMapping direct = type.equals("direct") ? new DirectToFieldMapping() : new SerializedObjectMapping();
            direct.setAttributeName(value(element, "attribute"));
            direct.setFieldName(value(element, "field"));
            direct.setFieldClassification(load(value(element, "classification")));
            descriptor.addMapping(direct);
            return;
        }
        // A type other than one-to-one or many-to-many builds a OneToManyMapping, so an unknown
        // type is read as one-to-many.
        ForeignReferenceMapping reference = type.equals("one-to-one") ? (ForeignReferenceMapping)new OneToOneMapping()
            : type.equals("many-to-many") ? (ForeignReferenceMapping)new ManyToManyMapping() : new OneToManyMapping();
        reference.setAttributeName(value(element, "attribute"));
        reference.setReferenceClass(load(value(element, "reference-class")));
        reference.setRelationshipPartnerAttributeName(value(element, "partner"));
        reference.setUsesIndirection(Boolean.parseBoolean(value(element, "indirection")));
        if (value(element, "container-class") != null) {
            ((CollectionMapping)reference).useCollectionClass(load(value(element, "container-class")));
        }
        NodeList keys = element.getElementsByTagName("foreign-key");
        for (int k = 0; k < keys.getLength(); k++) {
            String field = value((Element)keys.item(k), "field");
            String key = value((Element)keys.item(k), "key");
            if (reference instanceof OneToOneMapping) {
                ((OneToOneMapping)reference).addForeignKeyFieldName(field, key);
            } else if (reference instanceof ManyToManyMapping) {
                ((ManyToManyMapping)reference).addSourceRelationKeyFieldName(field, key);
            } else {
                ((OneToManyMapping)reference).addTargetForeignKeyFieldName(field, key);
            }
        }
        if (reference instanceof ManyToManyMapping) {
            ManyToManyMapping relation = (ManyToManyMapping)reference;
            relation.setRelationTableName(value(element, "relation-table"));
            relation.setIsReadOnly(Boolean.parseBoolean(value(element, "read-only")));
            keys = element.getElementsByTagName("target-key");
            for (int k = 0; k < keys.getLength(); k++) {
                relation.addTargetRelationKeyFieldName(value((Element)keys.item(k), "field"), value((Element)keys.item(k), "key"));
            }
        }
        descriptor.addMapping(reference);
    }

    private static String value(Element element, String attribute) {
        return element.hasAttribute(attribute) ? element.getAttribute(attribute) : null;
    }

    private Class load(String name) throws ClassNotFoundException {
        Class primitive = ConversionManager.getPrimitiveClass(name);
        return primitive != null ? primitive : Class.forName(name, false, loader);
    }
}
