// Stand-in for the container's XML helper.
package com.evermind.xml;

import org.w3c.dom.Element;

public class XMLUtils {
    /** The attribute's value, or null when the element has no such attribute. */
    public static String getNodeAttribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
