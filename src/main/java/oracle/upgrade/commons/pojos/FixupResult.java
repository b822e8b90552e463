/*
 * This is an immutable record, identified by check name and container name, holding the error
 * message and a flag for a runtime error. It has no setters, so the outcome must be complete when
 * it is constructed.
 */
package oracle.upgrade.commons.pojos;

/**
 * The outcome of one fixup in one container.
 */
public class FixupResult {

    private final String checkName;
    private final String conName;
    private final String errorMessage;
    private final boolean runtimeError;

    public FixupResult(String checkName, String conName, String errorMessage, boolean runtimeError) {
        this.checkName = checkName;
        this.conName = conName;
        this.errorMessage = errorMessage;
        this.runtimeError = runtimeError;
    }

    public String getCheckName() {
        return checkName;
    }

    public String getConName() {
        return conName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isRuntimeError() {
        return runtimeError;
    }
}
