package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * What happens to the network files (tnsnames.ora, sqlnet.ora, ...) after the upgrade.
 */
public enum NetworkFileOption {
    /** Copy them into the target home. */
    FULL,
    /** Leave them alone. */
    SKIP
}
