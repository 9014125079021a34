/*
 * Derives default database table, column and sequence names and field sizes for CMP entity beans
 * from a DatabasePlatform that init loads by class name, falling back to a built-in default. Each
 * table name takes one of two paths, chosen per descriptor by shouldUseExtendedTableNames. The
 * simple path gives a "TL_"-prefixed bean name. The extended path appends the jar and application
 * names and, when the result exceeds the platform's size limit, cuts it and adds a base-36 hash
 * tail. Column names are upper-cased, truncated and, on Oracle platforms, given a "_" suffix when
 * they match a reserved word. init must run first, since nearly every method reads the platform or
 * the lists built from it.
 */
package oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import oracle.toplink.exceptions.ValidationException;
import oracle.toplink.internal.databaseaccess.DatabasePlatform;
import oracle.toplink.internal.databaseaccess.DatasourcePlatform;
import oracle.toplink.internal.databaseaccess.FieldTypeDefinition;
import oracle.toplink.internal.ejb.cmp.oc4j.Oc4jCmpDom;
import oracle.toplink.internal.helper.ClassConstants;
import oracle.toplink.internal.helper.Helper;
import oracle.toplink.internal.security.PrivilegedAccessHelper;
import oracle.toplink.internal.security.PrivilegedNewInstanceFromClass;
import oracle.toplink.tools.schemaframework.FieldDefinition;
import oracle.toplink.tools.schemaframework.TableDefinition;

public class NamingGenerator
{

  // Classloader provided DatabasePlatform class name default
  private static String DEFAULT_PLATFORM_CLASS_NAME = "oracle.toplink.platform.database.oracle.Oracle10Platform";
  /**
   * Stays null until init runs; any naming or sizing call made before then dereferences it and
   * fails.
   */
  protected DatabasePlatform platform = null;
  /**
   * Holds lower-cased reserved words, so lookups must lower-case the candidate name first; it
   * stays empty on platforms that are not Oracle.
   */
  protected Collection disallowedKeywords;
  protected List supportedJavaTypes;
  protected Hashtable extendedJavaTypes;
  /**
   * Overwritten by every shouldUseExtendedTableNames call, so it only reflects the descriptor
   * queried last.
   */
  protected Boolean shouldUseExtendedTableNames;
  /**
   * Created lazily by getRelationTableDefinitions; keyed by relation table name.
   */
  protected Hashtable relationTblDefs;

  /**
   * The order is required: the keyword list and both type collections are built from the platform,
   * so initPlatform must come first. Returns this so construction and setup can be chained.
   */
  public NamingGenerator init(Oc4jCmpDom cmpDom, ClassLoader loader)
  {
    initPlatform(cmpDom, loader);
    initDisallowedKeywords();
    initSupportedJavaTypes();
    initExtendedJavaTypes();
    return this;
  }

  public DatasourcePlatform getPlatform()
  {
    return platform;
  }

  /**
   * The choice of simple or extended naming comes from the entity's own deployment settings.
   * Example: bean "Order" gives "TL_ORDER" on the simple path and "ORDER_<jar>_<app>" on the
   * extended path, when that fits the size limit.
   */
  public String getDefaultTableName(EntityDescriptor entityDesc)
  {
    if (!shouldUseExtendedTableNames(entityDesc))
    {
      return buildSimpleTableName(entityDesc.getBeanName());
    } else
    {
      return buildExtendableTableName(getSyntheticTableName(entityDesc));
    }
  }

  public String getDefaultRelationTableName(String relationTblName, EntityDescriptor entityDesc)
  {
    if (!shouldUseExtendedTableNames(entityDesc))
    {
      return buildSimpleTableName(relationTblName);
    } else {
      return buildExtendableTableName(this.getSyntheticRelationTableName(relationTblName, entityDesc));
    }
  }

  /**
   * The platform's maximum foreign-key name size is used as the limit for table names. The bean
   * name is cut to that limit minus 3, leaving room for the "TL_" prefix. Example:
   * "pkg.Order-Item" becomes "pkg_Order_Item" and then "TL_PKG_ORDER_ITEM".
   */
  public String buildSimpleTableName(String beanName)
  {
    // '.', '-' and ':' are turned into underscores before length is measured, so the limit applies
    // to the final text.
    beanName = beanName.replace('.', '_').replace('-', '_').replace(':', '_');
    int sizeLimit = platform.getMaxForeignKeyNameSize();
    StringBuffer tblName = new StringBuffer(beanName.length() + 3);
    tblName.append("TL_");
    tblName.append(Helper.truncate(beanName, sizeLimit - 3));
    return tblName.toString().toUpperCase();
  }

  public String buildExtendableTableName(String tblName)
  {
    int sizeLimit = platform.getMaxForeignKeyNameSize();
    tblName = tblName.replace('.', '_').replace('-', '_').replace(':', '_');
    // Names that already fit are only upper-cased, so short extended names carry no hash tail.
    if (tblName.length() <= sizeLimit)
    {
      return tblName.toUpperCase();
    }
    // Over-long names keep a prefix plus "_" plus a tail of at most 6 characters taken from the
    // base-36 hash. The result is exactly sizeLimit long: with a limit of 30 and a 6-character
    // tail, the first 23 characters are kept, giving 23 + 1 + 6 = 30. A negative hash's minus sign
    // becomes "_" so the tail stays a legal identifier.
    int tailLength = 6;
    String tail = Integer.toString(tblName.hashCode(), 36).replace('-', '_');
    if (tail.length() > tailLength)
    {
      tail = tail.substring(0, tailLength);
    }
    StringBuffer extendableTblName = new StringBuffer(sizeLimit);
    extendableTblName.append(tblName.substring(0, sizeLimit - tail.length() - 1));
    extendableTblName.append("_");
    extendableTblName.append(tail);
    return extendableTblName.toString().toUpperCase();
  }

  /**
   * Matching is case-insensitive because the keyword list is lower-case. Example on Oracle: "date"
   * becomes "date_" and then "DATE_". On other platforms the list is empty, so only truncation and
   * upper-casing apply.
   */
  public String getDefaultFieldName(String cmpFieldName)
  {
    if (disallowedKeywords.contains(cmpFieldName.toLowerCase()))
    {
      cmpFieldName += "_";
    }
    return Helper.truncate(cmpFieldName, platform.getMaxForeignKeyNameSize()).toUpperCase();
  }

  /**
   * Requires a non-empty attribute, because substring(0, 1) throws on an empty string. Example:
   * "name" gives "getName".
   */
  public String getGetterMethodName(String attribute)
  {
    StringBuffer getter = new StringBuffer(attribute.length() + 3);
    getter.append("get");
    getter.append(attribute.substring(0, 1).toUpperCase());
    getter.append(attribute.substring(1));
    return getter.toString();
  }

  /**
   * Same rule as the getter: "name" gives "setName", and an empty attribute throws.
   */
  public String getSetterMethodName(String attribute)
  {
    StringBuffer setter = new StringBuffer(attribute.length() + 3);
    setter.append("set");
    setter.append(attribute.substring(0, 1).toUpperCase());
    setter.append(attribute.substring(1));
    return setter.toString();
  }

  /**
   * Index 0 adds no number, so a single-column key gives "addr_FK" → "ADDR_FK", while index 2
   * gives "ADDR_FK2". The final step applies keyword, length and case rules.
   */
  public String getForeignKeyFieldName(String cmrFieldName, int pkIndex)
  {
    StringBuffer fkFieldName = new StringBuffer(cmrFieldName.length() + 5);
    fkFieldName.append(cmrFieldName);
    fkFieldName.append("_FK");
    if (pkIndex != 0)
    {
      fkFieldName.append(pkIndex);
    }
    return getDefaultFieldName(fkFieldName.toString());
  }

  /**
   * Example: table "TL_ORDER" and key "id" give "TL_ORDER_id", which becomes "TL_ORDER_ID".
   */
  public String getRelationTableForeignKeyFieldDefinition(String tblName, String pkName)
  {
    StringBuffer keyFieldName = new StringBuffer(tblName.length() + pkName.length() + 1);
    keyFieldName.append(tblName);
    keyFieldName.append("_");
    keyFieldName.append(pkName);
    return getDefaultFieldName(keyFieldName.toString());
  }

  /**
   * Bean names are put in lexicographic order, so both ends of a relation compute the same name.
   * Example: "Order" with "Item" gives "Item_Order" whichever side is the source. compareTo is
   * case-sensitive. Only the source descriptor decides between simple and extended naming.
   */
  public String getRelationTableName(EntityDescriptor sourceEntityDesc, EntityDescriptor targetDesc)
  {
    String sourceBeanName = sourceEntityDesc.getBeanName();
    String targetBeanName = targetDesc.getBeanName();
    StringBuffer relationTblName = new StringBuffer(sourceBeanName.length() + targetBeanName.length() + 1);
    if (sourceBeanName.compareTo(targetBeanName) < 0)
    {
      relationTblName.append(sourceBeanName);
      relationTblName.append("_");
      relationTblName.append(targetBeanName);
    } else
    {
      relationTblName.append(targetBeanName);
      relationTblName.append("_");
      relationTblName.append(sourceBeanName);
    }
    return getDefaultRelationTableName(relationTblName.toString(), sourceEntityDesc);
  }

  /**
   * Combines the bean name, the CMR field name and an "_SJ" marker before applying the relation
   * table naming rules, so each self-referencing field gets its own table.
   */
  public String getSelfReferencingRelationTableName(EntityDescriptor entityDesc, String cmrFieldName)
  {
    StringBuffer relationTblName = new StringBuffer(entityDesc.getBeanName().length() + cmrFieldName.length() + 5);
    relationTblName.append(entityDesc.getBeanName());
    relationTblName.append("_");
    relationTblName.append(cmrFieldName);
    relationTblName.append("_");
    relationTblName.append("_SJ");
    return getDefaultRelationTableName(relationTblName.toString(), entityDesc);
  }

  /**
   * Picking the lexicographically smaller field name lets both directions of the self relation
   * resolve to one shared table.
   */
  public String getSelfReferencingBiDirectionalRelationTableName(EntityDescriptor entityDesc, String sourceCMRFieldName, String targetCMRFieldName)
  {
    String cmrFieldName = sourceCMRFieldName.compareTo(targetCMRFieldName) < 0 ? sourceCMRFieldName : targetCMRFieldName;
    return getSelfReferencingRelationTableName(entityDesc, cmrFieldName);
  }

  /**
   * Returns 0 when the type is null or the platform has no field type definition for it.
   */
  public int getTableFieldDefaultSize(Class javaType)
  {
    if (javaType == null)
    {
      return 0;
    }
    FieldTypeDefinition fieldDef = platform.getFieldTypeDefinition(javaType);
    return fieldDef == null ? 0 : fieldDef.getDefaultSize();
  }

  /**
   * Same fallback as getTableFieldDefaultSize: 0 for a null type or an unmapped type.
   */
  public int getTableFieldDefaultSubSize(Class javaType)
  {
    if (javaType == null)
    {
      return 0;
    }
    FieldTypeDefinition fieldDef = platform.getFieldTypeDefinition(javaType);
    return fieldDef == null ? 0 : fieldDef.getDefaultSubSize();
  }

  /**
   * Builds a fresh Oc4jCmpDom from the descriptor on every call; an unset (null) setting counts as
   * false.
   */
  public boolean shouldUseExtendedTableNames(EntityDescriptor entityDesc)
  {
    shouldUseExtendedTableNames = new Oc4jCmpDom(entityDesc).shouldUseExtendedTableNames();
    return shouldUseExtendedTableNames != null ? shouldUseExtendedTableNames.booleanValue() : false;
  }

  protected String getSyntheticTableName(EntityDescriptor entityDesc)
  {
    return getExtendableTableName(entityDesc.getBeanName(), entityDesc);
  }

  protected String getSyntheticRelationTableName(String relationTblName, EntityDescriptor entityDesc)
  {
    return getExtendableTableName(relationTblName, entityDesc);
  }

  /**
   * Returned in lower case, unlike the generated column names, which are upper-cased.
   */
  public String getUnknownPKField()
  {
    return "tl_unknown_pk";
  }

  /**
   * The session name is the only variable part. Example: session "s1" gives "TL_SEQUENCE_S1" on
   * the simple path and "SEQUENCE_S1" on the extended path; the extended path here does not append
   * the jar or application names.
   */
  public String getUnknownPKSequenceTableName(String sessionName, EntityDescriptor entityDesc)
  {
    StringBuffer seqTbl = new StringBuffer();
    seqTbl.append("SEQUENCE_");
    seqTbl.append(sessionName);
    String seqTblName = null;
    if (!shouldUseExtendedTableNames(entityDesc))
    {
      seqTblName = buildSimpleTableName(seqTbl.toString());
    } else
    {
      seqTblName = buildExtendableTableName(seqTbl.toString());
    }
    return seqTblName;
  }

  public FieldDefinition getUnknownPKSequenceNameField()
  {
    FieldDefinition seqNameFieldDef = new FieldDefinition();
    seqNameFieldDef.setName("SEQ_NAME");
    seqNameFieldDef.setType(ClassConstants.STRING);
    return seqNameFieldDef;
  }

  public FieldDefinition getUnknownPKSequenceCounterField()
  {
    FieldDefinition seqCountFieldDef = new FieldDefinition();
    seqCountFieldDef.setName("SEQ_COUNT");
    seqCountFieldDef.setType(ClassConstants.BIGDECIMAL);
    return seqCountFieldDef;
  }

  /**
   * Example: bean "Order" gives the sequence entry "Order_seq".
   */
  public String getUnknownPKSequenceEntry(String beanName)
  {
    StringBuffer seqEntry = new StringBuffer(beanName);
    seqEntry.append("_seq");
    return seqEntry.toString();
  }

  /**
   * Joins name, jar and application with "_" without cleaning characters; buildExtendableTableName
   * does that, along with truncation.
   */
  private String getExtendableTableName(String name, EntityDescriptor entityDesc)
  {
    StringBuffer tblName = new StringBuffer();
    tblName.append(name);
    tblName.append("_");
    tblName.append(entityDesc.getJarName());
    tblName.append("_");
    tblName.append(entityDesc.getApplicationName());
    return tblName.toString();
  }

  public String getUniDirectionTargetForeignKeyString(String srcBeanName, String srcCmrField)
  {
    StringBuffer targetFKField = new StringBuffer(srcBeanName);
    targetFKField.append("_");
    targetFKField.append(srcCmrField);
    return targetFKField.toString();
  }

  public List getSupportedJavaTypes()
  {
    return supportedJavaTypes;
  }

  /**
   * Lists the keys of the platform's field type map, meaning the Java types the platform has
   * column definitions for.
   */
  private void initSupportedJavaTypes()
  {
    supportedJavaTypes = new ArrayList();
    supportedJavaTypes.addAll(platform.getFieldTypes().keySet());
  }

  public Hashtable getExtendedJavaTypes()
  {
    return extendedJavaTypes;
  }

  /**
   * Maps java.util.Date onto Timestamp only when the platform defines a Timestamp column type;
   * otherwise the table stays empty.
   */
  private void initExtendedJavaTypes()
  {
    extendedJavaTypes = new Hashtable();
    if (platform.getFieldTypes().containsKey(ClassConstants.TIMESTAMP))
    {
      extendedJavaTypes.put(ClassConstants.UTILDATE, ClassConstants.TIMESTAMP);
    }
  }

  public Hashtable getRelationTableDefinitions()
  {
    if (relationTblDefs == null)
    {
      relationTblDefs = new Hashtable(2);
    }
    return relationTblDefs;
  }

  /**
   * A second definition under the same name replaces the first.
   */
  public void addRelationTableDefinition(String relationTblName, TableDefinition relationTblDef)
  {
    getRelationTableDefinitions().put(relationTblName, relationTblDef);
  }

  private void initPlatform(Oc4jCmpDom cmpDom, ClassLoader loader)
  {
    // A null class name from the deployment settings falls back to the default platform class.
    String platformClassName = cmpDom.getDatabasePlatformClass();
    if (platformClassName == null)
    {
      platformClassName = DEFAULT_PLATFORM_CLASS_NAME;
    }
    platform = loadPlatform(platformClassName, loader);
  }

  /**
   * Loads the class through the given loader and instantiates it, using AccessController when
   * privileged access is required. Any failure is rethrown as a ValidationException naming the
   * class, including load errors, instantiation errors or a class that is not a DatabasePlatform.
   */
  private DatabasePlatform loadPlatform(String platformClassName, ClassLoader loader) throws ValidationException
  {
    DatabasePlatform platform = null;
    try
    {
      Class platformClass = loader.loadClass(platformClassName);
      if (PrivilegedAccessHelper.shouldUsePrivilegedAccess())
      {
        platform = (DatabasePlatform) AccessController.doPrivileged(new PrivilegedNewInstanceFromClass(platformClass));
      } else
      {
        platform = (DatabasePlatform) PrivilegedAccessHelper.newInstanceFromClass(platformClass);
      }
      return platform;
    } catch (Exception exception)
    {
      throw ValidationException.platformClassNotFound(exception, platformClassName);
    }
  }

  private void initDisallowedKeywords()
  {

    // Reserved words are gathered only for Oracle platforms; every entry is lower-cased to match
    // the lower-cased lookup in getDefaultFieldName.
    disallowedKeywords = new ArrayList(102);
    if (platform.isOracle())
    {
      disallowedKeywords.add("ASC".toLowerCase());
      disallowedKeywords.add("AUDIT".toLowerCase());
      disallowedKeywords.add("BETWEEN".toLowerCase());
      disallowedKeywords.add("BY".toLowerCase());
      disallowedKeywords.add("CHAR".toLowerCase());
      disallowedKeywords.add("CHECK".toLowerCase());
      disallowedKeywords.add("CLUSTER".toLowerCase());
      disallowedKeywords.add("COLUMN".toLowerCase());
      disallowedKeywords.add("COMMENT".toLowerCase());
      disallowedKeywords.add("COMPRESS".toLowerCase());
      disallowedKeywords.add("CONNECT".toLowerCase());
      disallowedKeywords.add("CREATE".toLowerCase());
      disallowedKeywords.add("CURRENT".toLowerCase());
      disallowedKeywords.add("DATE".toLowerCase());
      disallowedKeywords.add("DECIMAL".toLowerCase());
      disallowedKeywords.add("DEFAULT".toLowerCase());
      disallowedKeywords.add("DELETE".toLowerCase());
      disallowedKeywords.add("DESC".toLowerCase());
      disallowedKeywords.add("DISTINCT".toLowerCase());
      disallowedKeywords.add("DROP".toLowerCase());
      disallowedKeywords.add("ELSE".toLowerCase());
      disallowedKeywords.add("EXCLUSIVE".toLowerCase());
      disallowedKeywords.add("EXISTS".toLowerCase());
      disallowedKeywords.add("FILE".toLowerCase());
      disallowedKeywords.add("FLOAT".toLowerCase());
      disallowedKeywords.add("FOR".toLowerCase());
      disallowedKeywords.add("FROM".toLowerCase());
      disallowedKeywords.add("GRANT".toLowerCase());
      disallowedKeywords.add("GROUP".toLowerCase());
      disallowedKeywords.add("HAVING".toLowerCase());
      disallowedKeywords.add("IDENTIFIED".toLowerCase());
      disallowedKeywords.add("IMMEDIATE".toLowerCase());
      disallowedKeywords.add("IN".toLowerCase());
      disallowedKeywords.add("INCREMENT".toLowerCase());
      disallowedKeywords.add("INDEX".toLowerCase());
      disallowedKeywords.add("INITIAL".toLowerCase());
      disallowedKeywords.add("INSERT".toLowerCase());
      disallowedKeywords.add("INTEGER".toLowerCase());
      disallowedKeywords.add("INTERSECT".toLowerCase());
      disallowedKeywords.add("INTO".toLowerCase());
      disallowedKeywords.add("IS".toLowerCase());
      disallowedKeywords.add("LEVEL".toLowerCase());
      disallowedKeywords.add("LIKE".toLowerCase());
      disallowedKeywords.add("LOCK".toLowerCase());
      disallowedKeywords.add("LONG".toLowerCase());
      disallowedKeywords.add("MAXEXTENTS".toLowerCase());
      disallowedKeywords.add("MINUS".toLowerCase());
      disallowedKeywords.add("MLSLABEL".toLowerCase());
      disallowedKeywords.add("MODE".toLowerCase());
      disallowedKeywords.add("MODIFY".toLowerCase());
      disallowedKeywords.add("NOAUDIT".toLowerCase());
      disallowedKeywords.add("NOCOMPRESS".toLowerCase());
      disallowedKeywords.add("NOT".toLowerCase());
      disallowedKeywords.add("NOWAIT".toLowerCase());
      disallowedKeywords.add("NULL".toLowerCase());
      disallowedKeywords.add("NUMBER".toLowerCase());
      disallowedKeywords.add("OF".toLowerCase());
      disallowedKeywords.add("OFFLINE".toLowerCase());
      disallowedKeywords.add("ON".toLowerCase());
      disallowedKeywords.add("ONLINE".toLowerCase());
      disallowedKeywords.add("OPTION".toLowerCase());
      disallowedKeywords.add("OR".toLowerCase());
      disallowedKeywords.add("ORDER".toLowerCase());
      disallowedKeywords.add("PCTFREE".toLowerCase());
      disallowedKeywords.add("PRIOR".toLowerCase());
      disallowedKeywords.add("PRIVILEGES".toLowerCase());
      disallowedKeywords.add("PUBLIC".toLowerCase());
      disallowedKeywords.add("RAW".toLowerCase());
      disallowedKeywords.add("RENAME".toLowerCase());
      disallowedKeywords.add("RESOURCE".toLowerCase());
      disallowedKeywords.add("REVOKE".toLowerCase());
      disallowedKeywords.add("ROW".toLowerCase());
      disallowedKeywords.add("ROWID".toLowerCase());
      disallowedKeywords.add("ROWNUM".toLowerCase());
      disallowedKeywords.add("ROWS".toLowerCase());
      disallowedKeywords.add("SELECT".toLowerCase());
      disallowedKeywords.add("SESSION".toLowerCase());
      disallowedKeywords.add("SET".toLowerCase());
      disallowedKeywords.add("SHARE".toLowerCase());
      disallowedKeywords.add("SIZE".toLowerCase());
      disallowedKeywords.add("SMALLINT".toLowerCase());
      disallowedKeywords.add("START".toLowerCase());
      disallowedKeywords.add("SUCCESSFUL".toLowerCase());
      disallowedKeywords.add("SYNONYM".toLowerCase());
      disallowedKeywords.add("SYSDATE".toLowerCase());
      disallowedKeywords.add("TABLE".toLowerCase());
      disallowedKeywords.add("THEN".toLowerCase());
      disallowedKeywords.add("TO".toLowerCase());
      disallowedKeywords.add("TRIGGER".toLowerCase());
      disallowedKeywords.add("UID".toLowerCase());
      disallowedKeywords.add("UNION".toLowerCase());
      disallowedKeywords.add("UNIQUE".toLowerCase());
      disallowedKeywords.add("UPDATE".toLowerCase());
      disallowedKeywords.add("USER".toLowerCase());
      disallowedKeywords.add("VALIDATE".toLowerCase());
      disallowedKeywords.add("VALUES".toLowerCase());
      disallowedKeywords.add("VARCHAR".toLowerCase());
      disallowedKeywords.add("VARCHAR2".toLowerCase());
      disallowedKeywords.add("VIEW".toLowerCase());
      disallowedKeywords.add("WHENEVER".toLowerCase());
      disallowedKeywords.add("WHERE".toLowerCase());
      disallowedKeywords.add("WITH".toLowerCase());
    }
  }

}
