// Stand-in for the persistence framework's mapping of a serializable attribute to one binary column.
package oracle.toplink.mappings;

public class SerializedObjectMapping extends DirectToFieldMapping {
    public SerializedObjectMapping() {
        fieldClassification = Byte[].class;
    }
}
