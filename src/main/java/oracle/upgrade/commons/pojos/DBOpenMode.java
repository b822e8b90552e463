package oracle.upgrade.commons.pojos;

/**
 * The open mode of a database or a container.
 */
public enum DBOpenMode {
    READ_WRITE, READ_ONLY, MOUNTED, MIGRATE, CLOSED
}
