package oracle.upgrade.autoupgrade.utils.schema;

/**
 * Names of the tool's own state: files under the config-files base and job-context keys.
 */
public enum Parameters {
    /** File with the last job id given out. */
    JOBS_INDEX("jobs_index.ser"),
    /** File with the saved state of an unfinished run, for resume and restore. */
    SAVED_STATE("saved_state.ser"),
    /** Job-context key of the checklist written by the checks. */
    CHECKLIST("CHECKLIST");

    private final String val;

    Parameters(String val) {
        this.val = val;
    }

    public String val() {
        return val;
    }
}
