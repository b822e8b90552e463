package oracle.upgrade.autoupgrade.utils.errors;

/**
 * Stops the program at start-up; the reason has already been shown to the user.
 */
public class BootStopRequest extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BootStopRequest() {
        super();
    }
}
