package oracle.upgrade.commons.errors;

/**
 * A failure of the common layer (file writes, status files, compilations).
 */
public class UpgException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpgException(String msg) {
        super(msg);
    }
}
