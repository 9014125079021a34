// Stand-in for the persistence framework's mapping of an attribute to one column.
package oracle.toplink.mappings;

public class DirectToFieldMapping extends DatabaseMapping {
    protected String fieldName;
    /** The Java type the column holds. */
    protected Class fieldClassification;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public Class getFieldClassification() { return fieldClassification; }
    public void setFieldClassification(Class fieldClassification) { this.fieldClassification = fieldClassification; }

    public boolean isDirectToFieldMapping() { return true; }
}
