// Stand-in for the persistence framework's CMP settings read from a deployment descriptor's DOM.
package oracle.toplink.internal.ejb.cmp.api.impl;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractCmpDom {
    protected String sessionName;
    protected String projectFileName;
    protected String projectClass;
    protected String projectDataSource;
    protected String customizationClass;
    protected boolean cacheSyncEnabled;
    protected Boolean isAsynchronous;
    protected boolean shouldUseRemoteRelationships;

    public String getSessionName() { return sessionName; }
    public String getProjectFileName() { return projectFileName; }
    public String getProjectClass() { return projectClass; }
    public String getProjectDataSource() { return projectDataSource; }
    public String getCustomizationClass() { return customizationClass; }
    public boolean cacheSyncEnabled() { return cacheSyncEnabled; }
    public Boolean isAsynchronous() { return isAsynchronous; }
    public boolean shouldUseRemoteRelationships() { return shouldUseRemoteRelationships; }

    /** The first descendant element of that tag, or null for a null parent or none found. */
    protected Element getFirstElementByTagName(String tagName, Element parent) {
        if (parent == null) {
            return null;
        }
        NodeList elements = parent.getElementsByTagName(tagName);
        return elements.getLength() == 0 ? null : (Element)elements.item(0);
    }

    /** The element's trimmed text, or null for a null element or empty text. */
    protected String getTextValue(Element element) {
        if (element == null) {
            return null;
        }
        String text = element.getTextContent().trim();
        return text.length() == 0 ? null : text;
    }

    /** True only when the element's text is true, in any case. */
    protected boolean getRemoteRelationshipsValue(Element element) {
        return "true".equalsIgnoreCase(getTextValue(element));
    }
}
