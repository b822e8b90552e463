package oracle.upgrade.autoupgrade.dbupgrade;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Names of the files that the upgrade of one container leaves in the job's dbupgrade folder.
 */
public final class DbUpgUtils {
    private final UpgradeConfig upgCfg;

    /** @param logger not needed: these are names only */
    public DbUpgUtils(UpgradeConfig upgCfg, UpgLogger logger) {
        this.upgCfg = upgCfg;
    }

    /**
     * The suffix that the file names of a container carry: "_" and its name in lower case without
     * '$' ("_cdbroot", "_pdb1"); none for the database itself (con null or the database name).
     */
    public String getLogName(String con, String db) {
        return con == null || con.equalsIgnoreCase(db) ? "" : "_" + con.toLowerCase().replace("$", "");
    }

    /**
     * The path of the markers of a container without their extension: the caller adds ".success"
     * or ".failure" (for example dbupgrade/emp_pdb1.success).
     */
    public String getSuccessFailureName(String con, String db) {
        return upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + db.toLowerCase() + getLogName(con, db);
    }
}
