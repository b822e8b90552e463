package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * A user script run before or after the upgrade. A critical action stops the job when it fails.
 */
public final class UserAction implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The kind of script, from its extension. */
    public enum Type {
        SQL, SHELL, POWERSHELL, BATCH, CMD
    }

    private final String script;
    private final Type type;
    private final boolean critical;
    private final boolean valid;

    private UserAction(String script, Type type, boolean critical, boolean valid) {
        this.script = script;
        this.type = type;
        this.critical = critical;
        this.valid = valid;
    }

    /** No action was configured. */
    public static UserAction newValidEmptyUserAction() {
        return new UserAction(null, null, false, true);
    }

    /** The configured value is not an action. */
    public static UserAction newInvalidUserAction() {
        return new UserAction(null, null, false, false);
    }

    public static UserAction newUserAction(String script, Type type, boolean critical) {
        return new UserAction(script, type, critical, true);
    }

    public boolean isUndefined() {
        return script == null;
    }

    public boolean isValid() {
        return valid;
    }

    public String getScript() {
        return script;
    }

    public Type getType() {
        return type;
    }

    public boolean isCritical() {
        return critical;
    }
}
