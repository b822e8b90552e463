/*
 * Opens containers of a database during upgrade. openAppRoot checks whether a named PDB is an
 * application root and, if it is, opens it through openPdb. openPdb chooses between upgrade mode
 * and normal restricted mode for a non-root PDB. openDb restarts the root container or non-CDB
 * with the during-upgrade pfile. A failed application-root query is written to the JSON status,
 * put on the shared queue and thrown as AutoUpgException; otherwise each method returns the int
 * status of the Database open call, or 0 when nothing was opened.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class DbUpgOpen {
    private final Language lang = Language.getInstance();
    private final Settings settings = Settings.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final ManageStatus manageStatus;
    private final BlockingQueue<String> queue;
    private final String stageName;
    private final String tmpDir;
    private final String sid;

    public DbUpgOpen(UpgradeConfig upgCfg, UpgLogger logger, BlockingQueue<String> queue, String stageName) {
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.queue = queue;
        this.stageName = stageName;
        this.manageStatus = ManageStatus.getInstance();
        this.tmpDir = this.upgCfg.path(Directories.TEMP_DIR.name());
        // The SID is cached once so every status record written by this object uses the same key.
        this.sid = upgCfg.getSID();
    }

    /**
     * This function opens the requested pdb if it is a root of application
     * containers, else returns 0
     *
     * @param database:       connection to database
     * @param containerName:  name of container to be opened
     * @param upgradeLevel:   this is level of upgrade level that we should focus on
     * @return
     * @throws AutoUpgException
     */
    public int openAppRoot(Database database, String containerName, UpgradeLevel upgradeLevel)
            throws AutoUpgException {
        // Stays 0 when containerName is null or is not an application root, so callers get 0 when
        // nothing was opened.
        int retStat = 0;
        boolean isPdbAppRoot = false;
        String errorMessage = " ";
        // Defaults to upgrade mode; only level THREE switches the application root to the
        // non-upgrade path.
        boolean isUpgradeMode = true;

        logger.info(lang.entxt("START"));
        if (containerName != null) {
            try {
                isPdbAppRoot = database.isApplicationRootPDB(containerName);
            } catch (SQLException e) {
                String msgeng = "";
                String msgloc = "";
                String msgerr = "";
                msgeng = lang.entxt("DBAPP_QUERY_FAILED", containerName);
                msgloc = lang.txt("DBAPP_QUERY_FAILED", containerName);
                errorMessage = Constants.ERROR1412 + "#" + msgloc;
                logger.info(msgeng, e, msgloc);
                // Keeps the flag false so the finally block skips openPdb before the exception
                // leaves the method.
                isPdbAppRoot = false;
                // Uses the message when present, else the stack trace, so the status and queue
                // entry never carry empty error text.
                if (e.getMessage() != null && (!e.getMessage().equals(""))) {
                    msgerr = e.getMessage();
                } else {
                    msgerr = Arrays.toString(e.getStackTrace());
                }
                errorMessage = errorMessage + " " + msgerr;
                try {
                    // Status code 1 is recorded before the queue put, so the status record exists
                    // even if the put is interrupted.
                    manageStatus.writeJsonStatus(sid, stageName, 1, msgloc, lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"), true, msgerr);
                } catch (UpgException ee) {
                    msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), lang.entxt("CONTINUE"));
                    msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE"));
                    logger.warn(msgeng, ee, msgloc);
                }
                try {
                    // put blocks until the queue has room; an interruption is only appended to the
                    // message, and the AutoUpgException below is still thrown.
                    queue.put(errorMessage);
                } catch (InterruptedException ee) {
                    errorMessage = errorMessage + " " + ee.getMessage();
                }
                throw new AutoUpgException(errorMessage);
            } finally {
                // Runs after both success and failure; on failure the flag is false, so only a
                // confirmed application root is opened.
                if (isPdbAppRoot) {
                    if (upgradeLevel == UpgradeLevel.THREE)
                        isUpgradeMode = false;
                    // ZERO avoids openPdb's early return for TWO and THREE. Example: level THREE
                    // gives isUpgradeMode false, so openPdb reads database.getDbStatus() and opens
                    // normal restricted unless that status is OPEN_MIGRATE.
                    retStat = openPdb(database, containerName, isUpgradeMode, UpgradeLevel.ZERO);
                }
            }
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * - This function helps to open PDB with function parameters.
     * - level 2 and 3 return without opening anything.
     *
     * @param database:       connection to database
     * @param containerName:  name of container to be opened
     * @param isUpgradeMode:  open the PDB in upgrade mode if true, else depending on
     *                        the database status in normal restricted or upgrade mode
     * @param upgradeLevel:
     * @return
     */
    public int openPdb(Database database, String containerName, boolean isUpgradeMode, UpgradeLevel upgradeLevel) {
        int retStat = 0;

        logger.info(lang.entxt("START"));
        // Levels TWO and THREE open nothing here and return 0.
        if (upgradeLevel == UpgradeLevel.TWO || upgradeLevel == UpgradeLevel.THREE) {
            logger.info(lang.entxt("STOP"));
            return retStat;
        }

        // Null names and the root, compared in upper case, are skipped; the root is opened by
        // openDb instead.
        if (containerName != null && !containerName.toUpperCase().equals(
                UpgradeConfig.ROOT)) {
            /*
              If the isUpgradeMode is true then we will open the PDB in upgrade mode
             */
            if (isUpgradeMode) {
                retStat = database.dbOpenPdbForUpgrade(containerName);
            } else {
                // OPEN_MIGRATE is the fallback, so the PDB opens in upgrade mode unless a check
                // below finds otherwise.
                DBStatus dbStatus = DBStatus.OPEN_MIGRATE;
                // At level FOUR an application PDB opens normal restricted only when its
                // application root is found and already open; any exception during the lookup
                // keeps upgrade mode.
                if (upgradeLevel == UpgradeLevel.FOUR) {
                    try {
                        String appRootConName = database.getAppRootFromAppPdb(containerName);
                        if (appRootConName != null) {
                            if (database.isDBOpened(appRootConName, false, false)) {
                                dbStatus = DBStatus.OPEN;
                            }
                        }
                    } catch (Exception e) {
                        dbStatus = DBStatus.OPEN_MIGRATE;
                    }
                } else {
                    // At other levels the choice follows the status of the whole database.
                    dbStatus = database.getDbStatus();
                }

                if (dbStatus != DBStatus.OPEN_MIGRATE) {
                    retStat = database.dbOpenPdbNormalRestricted(containerName);
                } else {
                    retStat = database.dbOpenPdbForUpgrade(containerName);
                }
            }
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * - This function opens the root container or non-CDB with the during upgrade pfile,
     * shutting it down first if it is not closed.
     *
     * @param database
     * @param containerName
     * @param isUpgradeMode
     * @return
     */
    public int openDb(Database database, String containerName, boolean isUpgradeMode) {
        int retStat = 0;
        String duringUpgradePfile = "";

        logger.info(lang.entxt("START"));
        // Default pfile location; in UPGRADE deploy mode it is replaced by the during-upgrade
        // catctl.ora file under the DBUPGRADE_DIR path.
        duringUpgradePfile = PFileLocation.getDuringPFileLocation(upgCfg);
        if (settings.getDepMode().equals(DeployMode.UPGRADE)) {
            duringUpgradePfile = upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
        }

        // A null name is treated as the root or a non-CDB; any PDB name falls through and returns
        // 0.
        if (containerName == null || containerName.toUpperCase().equals(UpgradeConfig.ROOT)) {
            try {
                DBOpenMode currentOpenMode = database.getDbOpenMode();
                // Shuts down first so the open call below starts from a closed database; an
                // AutoUpgException from the mode query or the shutdown is ignored and the open is
                // still tried.
                if (currentOpenMode != DBOpenMode.CLOSED) {
                    database.shutDownDatabase();
                }
            } catch (AutoUpgException e) {
                //ignore exception
            }
            if (isUpgradeMode) {
                retStat = database.dbOpenForUpgradeRootOnly(duringUpgradePfile);
            } else {
                // Outside upgrade mode a CDB opens its root restricted, while a non-CDB opens
                // normally.
                if (upgCfg.isCdb()) {
                    retStat = database.dbOpenRestrictedRootOnly(duringUpgradePfile);
                } else {
                    retStat = database.dbOpenNormal(duringUpgradePfile);
                }
            }
        }

        logger.info(lang.entxt("STOP"));
        return retStat;
    }
}
