package oracle.upgrade.autoupgrade.dispatcher.helper;

/**
 * Whether a queued stage of a job still has to run.
 */
public enum StageStatus {
    NOT_STARTED,
    FINISHED
}
