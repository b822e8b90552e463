package oracle.upgrade.commons.pojos;

/**
 * The state of a job's restore in AutoUpgMain.restoreQueue.
 */
public enum TaskState {
    RUNNING,
    FINISHED,
    FAILED
}
