package oracle.upgrade.commons.pojos;

/**
 * The options of the parallel upgrade driver that a user may pass through catctl_options: those
 * that take no value or a number.
 */
public enum CatctlValidArgs {
    /** Number of parallel processes. */
    n,
    /** Number of parallel processes per PDB. */
    N,
    /** Keep the database in upgrade mode while the post-upgrade phase runs. */
    M,
    /** Take the user tablespaces offline during the upgrade. */
    T;

    /** True when the flag is one of these options (the target version admits them all). */
    public static boolean isArgValid(String flag, String targetVersion) {
        for (CatctlValidArgs arg : values()) {
            if (arg.name().equals(flag)) {
                return true;
            }
        }
        return false;
    }
}
