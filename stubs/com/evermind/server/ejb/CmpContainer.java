// Stand-in for the EJB container: the steps it takes to deploy a jar of CMP beans through its
// persistence manager and to serve the beans' calls.
package com.evermind.server.ejb;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class CmpContainer {
    /** Parses a deployment descriptor fragment with the JDK's DOM. */
    public static Element parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception exception) {
            throw new IllegalArgumentException(exception);
        }
    }
}
