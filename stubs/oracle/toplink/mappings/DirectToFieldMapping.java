// Stand-in for the persistence framework's mapping of an attribute to one column.
package oracle.toplink.mappings;

import oracle.toplink.internal.helper.ConversionManager;
import oracle.toplink.sessions.DatabaseRecord;

public class DirectToFieldMapping extends DatabaseMapping {
    protected String fieldName;
    /** The Java type the column holds. */
    protected Class fieldClassification;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public Class getFieldClassification() { return fieldClassification; }
    public void setFieldClassification(Class fieldClassification) { this.fieldClassification = fieldClassification; }

    public boolean isDirectToFieldMapping() { return true; }

    /** The attribute's value as the column stores it. */
    public Object getFieldValue(Object object) {
        return ConversionManager.getDefaultManager().convertObject(getAttributeValueFromObject(object), fieldClassification);
    }

    /** Sets the attribute from the row's column, as the attribute's type; a null leaves a primitive alone. */
    public void readFromRow(Object object, DatabaseRecord row) {
        Class type = getAttributeField(object).getType();
        Object value = row.get(fieldName);
        if (value != null || !type.isPrimitive()) {
            setAttributeValueInObject(object, toAttributeValue(value, type));
        }
    }

    protected Object toAttributeValue(Object fieldValue, Class type) {
        return ConversionManager.getDefaultManager().convertObject(fieldValue, type);
    }
}
