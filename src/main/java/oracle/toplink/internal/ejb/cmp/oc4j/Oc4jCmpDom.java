package oracle.toplink.internal.ejb.cmp.oc4j;

import com.evermind.xml.XMLUtils;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import oracle.toplink.internal.ejb.cmp.api.impl.AbstractCmpDom;

import org.w3c.dom.Element;

/**
 *<p><b>Purpose</b>: This class extends AbstractCmpDom and contains methods specific to deployment
 * on an Oc4j platform.  All OC4J specific mappings for the deployment descriptor
 * should be defined in this class.
 *
 *<p><b>Responsibilities</b>:
 *<ul>
 *<li>Parse the deployment descriptor to provide extraction of
 * the attribute related to OC4J specific markup.
 *</ul>
 */
public class Oc4jCmpDom extends AbstractCmpDom {
    // New Oc4j specific TopLink XML DOM tags.
    public static final String SESSION_NAME = "session-name";
    public static final String PROJECT_CLASS = "project-class";
    public static final String DATABASE_PLATFORM_CLASS = "db-platform-class";
    public static final String CUSTOMIZATION_CLASS = "customization-class";
    public static final String REMOTE_RELATIONSHIPS = "remote-relationships";
    public static final String CACHE_COORDINATION = "cache-coordination";
    public static final String CACHE_SYNCH_MODE = "mode";
    public static final String ASYNCHRONOUS = "asynchronous";
    public static final String SYNCHRONOUS = "synchronous";
    public static final String SERVER_URL = "server-url";
    public static final String SERVER_USER = "server-user";
    public static final String DEFAULT_MAPPING = "default-mapping";
    public static final String DB_TABLES = "db-table-gen";
    public static final String CREATE_TABLES = "Create";
    public static final String DROP_AND_CREATE_TABLES = "DropAndCreate";
    public static final String USE_EXISTING_TABLES = "UseExisting";
    public static final String EXTENDED_TABLE_NAMES = "extended-table-names";

    /** The OC4J deployment descriptor for the EJB jar file */
    protected EntityDescriptor descriptor;
    /** Defines the database platform class name to be deployed with */
    protected String dbPlatformClass;
    /** Defines whether or not to create database tables at deploy time, default is true */
    protected boolean isAutoCreateTables = true;
    /** Defines whether or not to wipe out existing tables and start new, default is false */
    protected boolean isAutoDeleteTables = false;
    /** Defines whether or not extended table names should be used */
    protected Boolean shouldUseExtendedTableNames;
    /** Cache coordination server URL and user */
    protected String serverUrl;
    protected String serverUser;

    public Oc4jCmpDom(EntityDescriptor descriptorFile) {
        descriptor = descriptorFile;
        initialize();
    }

    /**
    * Return the database platform class name to deploy with.
    */
    public String getDatabasePlatformClass() {
        return dbPlatformClass;
    }

    /**
     * INTERNAL:
     * Return whether or not the tables for this app should be created at deployment time.
     */
    public boolean isAutoCreateTables() {
        return isAutoCreateTables;
    }

    /**
     * PUBLIC:
    * Set whether or not to create tables at deployment time based on this app's deployment descriptor.
     */
    public void setIsAutoCreateTables(boolean isAutoCreateTables) {
        this.isAutoCreateTables = isAutoCreateTables;
    }

    /**
    * INTERNAL:
     * Return whether or not existing tables for this app should be dropped before they are created.
     */
    public boolean isAutoDeleteTables() {
        return isAutoDeleteTables;
    }

    /**
     * INTERNAL:
     * Return whether or not extended table names should be used
     */
    public Boolean shouldUseExtendedTableNames() {
        return shouldUseExtendedTableNames;
    }
    
    /**
     * INTERNAL:
     * Return server URL setting
     */
    public String getServerUrl() {
        return serverUrl;
    }
    
    /**
     * INTERNAL:
     * Return server user setting
     */
    public String getServerUser() {
        return serverUser;
    }
    
    /**
    *<p>
    * Extract the Oc4j Specific markup from the oc4j deployment descriptor
    *</p>
    */
    protected void initialize() {
        // Every setting below is looked up under this properties element. A missing child element
        // yields a null node, which each helper handles.
        Element rootElement = (Element) getEntityDescriptor().getPMProperties();

        Element sessionNameNode = getFirstElementByTagName( SESSION_NAME,
                                   rootElement );
        this.sessionName = getTextValue( sessionNameNode );
        // A missing session-name falls back to a generated name, so sessionName is never left null
        // here.
        if ( this.sessionName == null  ) {
            sessionName = generateUniqueSessionName();
        }
        
        // Also set the project XML file.
        projectFileName = getEntityDescriptor().getPMDescriptor();

        Element projectClassNode = getFirstElementByTagName( PROJECT_CLASS, rootElement );
        projectClass = getTextValue( projectClassNode );
        // Set the data source name specified on the standard ejb deployment descriptor
        projectDataSource = getEntityDescriptor().getDataSourceName();

        // see getDatabasePlatformClassValue() for where the value comes from
        Element databasePlatformClassNode = getFirstElementByTagName( DATABASE_PLATFORM_CLASS, 
                                            rootElement );
        dbPlatformClass = getDatabasePlatformClassValue(databasePlatformClassNode);

        Element customizationClassNode = getFirstElementByTagName( CUSTOMIZATION_CLASS, rootElement );
        customizationClass = getTextValue( customizationClassNode );

        Element cacheCoordination = getFirstElementByTagName( CACHE_COORDINATION, rootElement );
        // The presence of the cache-coordination element alone turns cache synchronization on,
        // even if it has no attributes.
        cacheSyncEnabled = (cacheCoordination != null);
        isAsynchronous = getIsAsynchronousValue(cacheCoordination);
        serverUrl = getServerUrlValue(cacheCoordination);
        serverUser = getServerUserValue(cacheCoordination);
        Element defaultMappingsElement = getFirstElementByTagName(DEFAULT_MAPPING, rootElement);
        // Create and delete are both derived from the same db-table-gen attribute. A delete of
        // true therefore always comes with a create of true.
        isAutoCreateTables = getIsAutoCreateTablesValue(defaultMappingsElement);
        isAutoDeleteTables = getIsAutoDeleteTablesValue(defaultMappingsElement);
        // The field is still null on this first call, so a descriptor value is read and stored. A
        // system property value is only returned.
        shouldUseExtendedTableNames = getUseExtendedTableNamesValue(defaultMappingsElement);
        Element useRemoteRelationshipsNode = getFirstElementByTagName( REMOTE_RELATIONSHIPS, rootElement );
        shouldUseRemoteRelationships = getRemoteRelationshipsValue( useRemoteRelationshipsNode );
    }

    /**
    *<p>
    * The oc4j deployment descriptor
    * @return EntityDescriptor
    *</p>
    */
    protected EntityDescriptor getEntityDescriptor() {
        return descriptor;
    }

    /**
     *<p><b>Purpose</b>: If no session name is specified,
     * the sessionName is composed of the appname+"_"+jarfile name
     *<p>
     */
    private String generateUniqueSessionName() {
        // For example, application "shop" and jar "orders.jar" give "shop_orders.jar".
        return getEntityDescriptor().getApplicationName()+"_"+getEntityDescriptor().getJarName();

    }

    /**
     * Returns null when there is no element, no mode attribute, or an unrecognized mode. The match
     * ignores case, so "ASYNCHRONOUS" gives TRUE and "Synchronous" gives FALSE.
     */
    private Boolean getIsAsynchronousValue(Element cacheCoordination){
        if (cacheCoordination == null) {
            return null;
        }
        String value = XMLUtils.getNodeAttribute(cacheCoordination, CACHE_SYNCH_MODE);
        if (value != null) {
            if (value.equalsIgnoreCase(ASYNCHRONOUS)) {
                return Boolean.TRUE;
            } else if (value.equalsIgnoreCase(SYNCHRONOUS)) {
                return Boolean.FALSE;
            }
        } 
        return null;
    }

    private String getServerUrlValue(Element cacheCoordination) {
        if (cacheCoordination == null) {
            return null;
        }
        return XMLUtils.getNodeAttribute(cacheCoordination, SERVER_URL);
    }

    private String getServerUserValue(Element cacheCoordination) {
        if (cacheCoordination == null) {
            return null;
        }
        return XMLUtils.getNodeAttribute(cacheCoordination, SERVER_USER);
    }

    /**
     * Precedence: the descriptor attribute (case-insensitive), then the system property, then the
     * descriptor default. An unrecognized attribute value falls through to the next source.
     */
    private boolean getIsAutoCreateTablesValue(Element defaultMappingsElement) {
        // Get app-specific setting from DD first
        if (defaultMappingsElement != null) {
            String value = XMLUtils.getNodeAttribute(defaultMappingsElement, DB_TABLES);
            if (value != null) {
                if (value.equalsIgnoreCase(CREATE_TABLES)) {
                    return true;
                } else if (value.equalsIgnoreCase(DROP_AND_CREATE_TABLES)) {
                    return true;
                } else if (value.equalsIgnoreCase(USE_EXISTING_TABLES)) {
                    return false;
                }
            }
        }
        // Next check for global settings.  This property should be a string
        // value of one of the three allowed - Create, DropAndCreate, UseExisting.
        String value = System.getProperty("toplink.defaultmapping.dbTableGenSetting");
        if (value != null) {
            // Only Create or DropAndCreate, matched case-sensitively, decide here. "UseExisting"
            // or any other value falls through to the descriptor default.
            if (value.equals(DROP_AND_CREATE_TABLES) || value.equals(CREATE_TABLES)) {
                return true;
            }            
        }
        // Fall back to the setting in the deployment descriptor.
        return descriptor.isAutoCreateTables();
    }

    /**
     * INTERNAL:
     * Read together with getIsAutoCreateTablesValue(): whenever this method
     * returns true (i.e. we want to drop existing tables),
     * getIsAutoCreateTablesValue() returns true as well (i.e. we want to create tables).
     *
     * This works because of how this boolean is used:
     * If this is true, then drop and then create tables.
     * If this is false (and shouldCreateTables is true), then just create tables.
     */
    private boolean getIsAutoDeleteTablesValue(Element defaultMappingsElement) {
        // Get app-specific setting from DD first
        if (defaultMappingsElement != null) {
            String value = XMLUtils.getNodeAttribute(defaultMappingsElement, DB_TABLES);
            if (value != null) {
                if (value.equalsIgnoreCase(CREATE_TABLES)) {
                    return false;
                } else if (value.equalsIgnoreCase(DROP_AND_CREATE_TABLES)) {
                    return true;
                } else if (value.equalsIgnoreCase(USE_EXISTING_TABLES)) {
                    return false;
                }
            }
        }
        // Next check for global settings.  This property should be a string
        // value of one of the three allowed - Create, DropAndCreate, UseExisting.
        String value = System.getProperty("toplink.defaultmapping.dbTableGenSetting");
        // Only an exact DropAndCreate decides here. Every other value falls through to the
        // descriptor default.
        if ((value != null) && (value.equals(DROP_AND_CREATE_TABLES))) {
                return true;
        }
        // Fall back to the setting in the deployment descriptor.
        return descriptor.isAutoDeleteTables();
    }

    /**
     * Returns null when neither the descriptor nor the system property sets a value, so callers
     * must treat null as unset.
     */
    private Boolean getUseExtendedTableNamesValue(Element defaultMappingsElement) {
        // Get app-specific setting from DD first - only check if it was not set yet
        if (( shouldUseExtendedTableNames == null ) && (defaultMappingsElement != null)) {
            String value = XMLUtils.getNodeAttribute(defaultMappingsElement, EXTENDED_TABLE_NAMES);
            if (value != null) {
                // The Boolean(String) constructor gives true only for "true" in any case; "yes" or
                // "1" give false.
                shouldUseExtendedTableNames = new Boolean(value);
                return shouldUseExtendedTableNames;
            }
        }
        String value = System.getProperty("toplink.defaultmapping.useExtendedTableNames");
        if (value != null) {
            return new Boolean( value.equalsIgnoreCase("true") );
        }
        return null;
    }

    /**
    *<p>We attempt to get the databasePlatformClass from two locations
    * 1. the deployment descriptor.
    * 2. the system property.
    *</p>
    */
    private String getDatabasePlatformClassValue(Element element) {
        String databasePlatformClassValue = getTextValue(element);

        // Check the system property if we can't find value in the DD.
        if (databasePlatformClassValue == null) {
            // The system property is consulted only when the element is absent or has no text.
            databasePlatformClassValue = System.getProperty("toplink.databasePlatformClass");
        }
        return databasePlatformClassValue;
    }
}
