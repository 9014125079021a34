// Stand-in for the persistence framework's project XML writer: the login, descriptors, tables, key fields, mappings, sequencing,
// read-only flag and named queries, in a plain XML form that CmpProjectReader reads back.
package oracle.toplink.tools.workbench;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.mappings.DatabaseMapping;
import oracle.toplink.mappings.DirectToFieldMapping;
import oracle.toplink.mappings.ForeignReferenceMapping;
import oracle.toplink.mappings.ManyToManyMapping;
import oracle.toplink.mappings.OneToManyMapping;
import oracle.toplink.mappings.OneToOneMapping;
import oracle.toplink.mappings.SerializedObjectMapping;
import oracle.toplink.queryframework.ObjectLevelReadQuery;
import oracle.toplink.queryframework.ReadAllQuery;
import oracle.toplink.sessions.DatabaseLogin;
import oracle.toplink.sessions.Project;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * In this stub the element and attribute names form a plain layout of its own, with attributes
 * whose value is null left out. The framework's XMLProjectWriter instead writes its published
 * project XML schema.
 */
public class XMLProjectWriter {
    public static void write(String fileName, Project project, PrintWriter writer) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = add(document, document, "project", "name", project.getName());
            DatabaseLogin login = project.getLogin();
            add(document, root, "login", "platform-class", login.getPlatformClassName(), "sequence-table", login.getSequenceTableName(),
                "sequence-name-field", login.getSequenceNameFieldName(), "sequence-counter-field", login.getSequenceCounterFieldName());
            for (Iterator d = project.getDescriptors().values().iterator(); d.hasNext();) {
                ClassDescriptor descriptor = (ClassDescriptor)d.next();
                Element desc = add(document, root, "descriptor", "class", descriptor.getJavaClass().getName(),
                    "read-only", String.valueOf(descriptor.shouldBeReadOnly()),
                    "sequence-name", descriptor.getSequenceNumberName(), "sequence-field", descriptor.getSequenceNumberFieldName());
                for (Iterator i = descriptor.getTableNames().iterator(); i.hasNext();) {
                    add(document, desc, "table", "name", (String)i.next());
                }
                for (Iterator i = descriptor.getPrimaryKeyFieldNames().iterator(); i.hasNext();) {
                    add(document, desc, "primary-key", "field", (String)i.next());
                }
                for (Iterator i = descriptor.getMappings().iterator(); i.hasNext();) {
                    writeMapping(document, desc, (DatabaseMapping)i.next());
                }
                for (Iterator i = descriptor.getQueryManager().getQueries().values().iterator(); i.hasNext();) {
                    ObjectLevelReadQuery query = (ObjectLevelReadQuery)i.next();
                    Element q = add(document, desc, "query", "name", query.getName(), "type", query instanceof ReadAllQuery ? "read-all" : "read-object",
                        "reference-class", query.getReferenceClass().getName(), "cache-usage", String.valueOf(query.getCacheUsage()), "ejbql", query.getEJBQLString());
                    for (int a = 0; a < query.getArguments().size(); a++) {
                        add(document, q, "argument", "name", (String)query.getArguments().get(a), "type", ((Class)query.getArgumentTypes().get(a)).getName());
                    }
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(document), new StreamResult(writer));
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot write project " + fileName, exception);
        }
    }

    private static void writeMapping(Document document, Element desc, DatabaseMapping mapping) {
        if (mapping.isDirectToFieldMapping()) {
            DirectToFieldMapping direct = (DirectToFieldMapping)mapping;
            add(document, desc, "mapping", "type", mapping instanceof SerializedObjectMapping ? "serialized" : "direct", "attribute", mapping.getAttributeName(),
                "field", direct.getFieldName(), "classification", direct.getFieldClassification().getName());
            return;
        }
        ForeignReferenceMapping reference = (ForeignReferenceMapping)mapping;
        boolean isOneToOne = mapping instanceof OneToOneMapping;
        ManyToManyMapping relation = mapping instanceof ManyToManyMapping ? (ManyToManyMapping)mapping : null;
        Element m = add(document, desc, "mapping", "type", isOneToOne ? "one-to-one" : relation != null ? "many-to-many" : "one-to-many", "attribute", mapping.getAttributeName(),
            "reference-class", reference.getReferenceClass().getName(), "partner", reference.getRelationshipPartnerAttributeName(),
            "indirection", String.valueOf(reference.usesIndirection()), "container-class", reference.getContainerPolicy() == null ? null : reference.getContainerPolicy().getContainerClassName(),
            "relation-table", relation == null ? null : relation.getRelationTableName(), "read-only", relation == null ? null : String.valueOf(relation.isReadOnly()));
        if (relation != null) {
            addKeys(document, m, "foreign-key", relation.getSourceRelationKeyFields(), relation.getSourceKeyFields());
            addKeys(document, m, "target-key", relation.getTargetRelationKeyFields(), relation.getTargetKeyFields());
            return;
        }
        addKeys(document, m, "foreign-key", isOneToOne ? ((OneToOneMapping)mapping).getForeignKeyFields() : ((OneToManyMapping)mapping).getTargetForeignKeyFields(),
            isOneToOne ? ((OneToOneMapping)mapping).getTargetKeyFields() : ((OneToManyMapping)mapping).getSourceKeyFields());
    }

    /** One element per field, naming the key field it holds. */
    private static void addKeys(Document document, Element mapping, String tag, Vector fields, Vector keys) {
        for (int i = 0; i < fields.size(); i++) {
            add(document, mapping, tag, "field", (String)fields.get(i), "key", (String)keys.get(i));
        }
    }

    /** Adds an element with the given attribute name/value pairs; null values are left out. */
    private static Element add(Document document, Node parent, String tag, String... attributes) {
        Element element = document.createElement(tag);
        for (int i = 0; i < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                element.setAttribute(attributes[i], attributes[i + 1]);
            }
        }
        parent.appendChild(element);
        return element;
    }
}
