// Stand-in for the persistence framework's mapping of a serializable attribute to one binary column.
package oracle.toplink.mappings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializedObjectMapping extends DirectToFieldMapping {
    public SerializedObjectMapping() {
        fieldClassification = Byte[].class;
    }

    public Object getFieldValue(Object object) {
        Object value = getAttributeValueFromObject(object);
        if (value == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            return bytes.toByteArray();
        } catch (IOException exception) {
            // A failed write throws IllegalStateException in this stub, and so does a failed read
            // below; the framework's serialized-object converter reports these failures as
            // descriptor exceptions.
            throw new IllegalStateException("Cannot serialize " + attributeName, exception);
        }
    }

    protected Object toAttributeValue(Object fieldValue, Class type) {
        if (fieldValue == null) {
            return null;
        }
        try {
            return new ObjectInputStream(new ByteArrayInputStream((byte[])fieldValue)).readObject();
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot deserialize " + attributeName, exception);
        }
    }
}
