// Stand-in for the persistence framework's value holder that generated code names for indirect references.
package oracle.toplink.indirection;

public class ValueHolder {
    protected Object value;

    public ValueHolder() {
    }

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
}
