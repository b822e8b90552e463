package oracle.upgrade.commons.context;

/**
 * Database releases that the code compares against. A version reads as its dotted text;
 * {@link #NONE} stands for no bound.
 */
public enum Version implements CharSequence {
    V11204("11.2.0.4"),
    V12101("12.1.0.1"),
    V122("12.2.0"),
    V18("18.0.0"),
    NONE("");

    private final String val;

    Version(String val) {
        this.val = val;
    }

    /** The major release number alone, for example "11" for 11.2.0.4. */
    public String to0DotVal() {
        return val.split("\\.")[0];
    }

    @Override
    public int length() {
        return val.length();
    }

    @Override
    public char charAt(int index) {
        return val.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return val.subSequence(start, end);
    }

    @Override
    public String toString() {
        return val;
    }
}
