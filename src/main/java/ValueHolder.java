/**
 * Mutable public int; getValue and getValueCopy both return the field as stored.
 */
public class ValueHolder {
    public int value;

    public void setValue(int newValue) {
        this.value = newValue;
    }

    public int getValue() {
        return value;
    }

    public int getValueCopy() {
        return value;
    }
}
