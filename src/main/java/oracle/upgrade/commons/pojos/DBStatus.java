package oracle.upgrade.commons.pojos;

/**
 * The state of an instance or a container, as v$instance.status reads.
 */
public enum DBStatus {
    STARTED, MOUNTED, OPEN, OPEN_MIGRATE, DOWN
}
