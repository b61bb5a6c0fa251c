public class ValueHolder {
    public int value;

    public void setValue(int i) {
        this.value = i;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the same field as getValue; an int result is already a copy.
     */
    public int getValueCopy() {
        return value;
    }
}
