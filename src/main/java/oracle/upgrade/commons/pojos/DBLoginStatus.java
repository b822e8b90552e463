package oracle.upgrade.commons.pojos;

/**
 * Whether users may log in to a container.
 */
public enum DBLoginStatus {
    ALLOWED, RESTRICTED
}
