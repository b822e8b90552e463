package oracle.upgrade.commons.pojos;

/**
 * One resolved error: its text, its cause and the action that mends it.
 */
public class Error {

    private final String error;
    private final String cause;
    private final String action;

    public Error(String error, String cause, String action) {
        this.error = error;
        this.cause = cause;
        this.action = action;
    }

    public String getError() {
        return error;
    }

    public String getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return error + " " + cause + " " + action;
    }
}
