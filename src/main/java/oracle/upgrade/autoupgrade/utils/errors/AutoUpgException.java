package oracle.upgrade.autoupgrade.utils.errors;

/**
 * Application business exception
 *
 */
public class AutoUpgException extends Exception {

    /**
     * Version
     */
    private static final long serialVersionUID = 6830383257429997716L;

    /**
     * @param msg the message
     */
    public AutoUpgException(String msg) {
       // The message is wrapped, so getMessage() returns "AutoUpgException [x]" for msg "x".
       super("AutoUpgException [" + msg + "]");
    }

    /**
     * @param msg the message
     * @param cause the throwable cause
     */
    public AutoUpgException(String msg, Throwable cause) {
       // Same wrapping as above; the cause is kept for the stack trace.
       super("AutoUpgException [" + msg + "]", cause);
    }

}
