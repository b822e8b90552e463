package oracle.upgrade.commons.pojos.tracing;

/**
 * The state of a job.
 */
public enum Status {
    RUNNING,
    FINISHED,
    ERROR,
    ABORTED
}
