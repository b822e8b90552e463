package oracle.upgrade.autoupgrade.dbupgrade;

/**
 * The runner of the database upgrade of each container. So far only the operation name under
 * which a container reports its upgrade percent to the DBUPGRADE progress.
 */
public class DbUpgThreads {

    public static final String UPGRADE_RUNNING = "UPGRADE_RUNNING";
}
