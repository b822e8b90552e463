package oracle.upgrade.autoupgrade.utils.errors;

/**
 * A value of the user config or the settings that cannot be used; the message is for the user.
 */
public class ConfigurationError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfigurationError(String msg) {
        super(msg);
    }
}
