package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

/**
 * One row of PDB_PLUG_IN_VIOLATIONS.
 */
public class PluginViolation {

    /** Causes that callers tell apart; a cause text matches by its letters, e.g. "SQL Patch" is SQLPATCH. */
    public enum PluginCause { VERSION_MISMATCH, APP_ROOT_TO_PDB, SQLPATCH }

    /** The STATUS column. */
    public enum Status { PENDING, RESOLVED, IGNORE }

    private final String name;
    private final String cause;
    private final String type;
    private final int errorNumber;
    private final int line;
    private final String message;
    private final String status;
    private final String action;
    private final int conId;

    public PluginViolation(String name, String cause, String type, int errorNumber, int line, String message,
            String status, String action, int conId) {
        this.name = name;
        this.cause = cause;
        this.type = type;
        this.errorNumber = errorNumber;
        this.line = line;
        this.message = message;
        this.status = status;
        this.action = action;
        this.conId = conId;
    }

    public boolean hasCause(PluginCause pluginCause) {
        return letters(cause).equals(letters(pluginCause.name()));
    }

    private static String letters(String text) {
        return text.toUpperCase().replaceAll("[^A-Z0-9]", "");
    }

    public Status getStatus() {
        return Status.valueOf(status.trim().toUpperCase());
    }

    /** The row on one line, for logs and error texts. */
    public String getReportableString() {
        return String.format("%s (con_id %d) %s %s %d line %d: %s [%s] %s", name, conId, type, cause, errorNumber,
                line, message, status, action);
    }
}
