package oracle.upgrade.commons.pojos;

/**
 * The value of an init parameter, as the database shows it (it may be quoted or null).
 */
public class Parameter {

    private final String value;

    public Parameter(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
