/*
 * A full result is built once the check has ended, and it computes its own duration from the start
 * time passed in. A placeholder holds only a status and a name-only result, with success false, no
 * error message and a duration of 0 until setExecutionError is called. The fields are mutable and
 * unsynchronized.
 */
package oracle.upgrade.commons.pojos;

import oracle.upgrade.commons.helpers.Utilities;

/**
 * One check run in one container: passed or not, execution error, and how long it took. A
 * placeholder gear (a check just started) carries a result that holds only the check name.
 */
public class ResultGear {

    private boolean success;
    private final String conName;
    private String errorMessage;
    private boolean executionError;
    private final CheckResult result;
    private final String checkName;
    private long executionTime;
    private String status;

    public ResultGear(boolean success, String conName, String errorMessage, boolean executionError, CheckResult result, String checkName, long startMs) {
        this.success = success;
        this.conName = conName;
        this.errorMessage = errorMessage;
        this.executionError = executionError;
        this.result = result;
        this.checkName = checkName;
        // The elapsed time is measured when the object is built, so build it right after the check
        // ends; start 1000 ms and now 1250 ms give 250.
        this.executionTime = System.currentTimeMillis() - startMs;
    }

    public ResultGear(String conName, String checkName, String status) {
        this.conName = conName;
        this.checkName = checkName;
        this.status = status;
        // The placeholder result has a null check and severity, and empty rule, broken rule and
        // action texts.
        this.result = new CheckResult(checkName);
    }

    /**
     * This overwrites any earlier outcome and recomputes the duration from startMs, so pass the
     * start of the run, not the time this gear was created.
     */
    public void setExecutionError(Exception e, long startMs) {
        this.errorMessage = Utilities.formatTrace(e);
        this.executionError = true;
        this.success = false;
        this.executionTime = System.currentTimeMillis() - startMs;
    }

    public boolean isExecutionError() {
        return executionError;
    }

    public boolean isSuccessful() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public String getCheckName() {
        return checkName;
    }

    public String getConName() {
        return conName;
    }

    public CheckResult getResult() {
        return result;
    }
}
