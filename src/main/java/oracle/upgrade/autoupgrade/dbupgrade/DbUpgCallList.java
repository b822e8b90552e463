package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Builds the per-PDB upgrade tasks for one upgrade level. Error state is kept in fields so the
 * finally block can see what the switch or a catch recorded.
 */
public final class DbUpgCallList {
    private final Language lang = Language.getInstance();
    private String msgeng = "";
    private String msgloc = "";
    private String msgerr = "";
    private String errorMessage = "";
    private boolean isException = false;
    private final Database database;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final DbUpgOpen dbUpgOpen;
    private final String stageName;
    private final DbUpgThreads dbUpgThreads;
    private final BlockingQueue<String> queue;
    private final ManageStatus manageStatus;

    public DbUpgCallList(Database database, UpgradeConfig upgCfg,
                         UpgLogger logger,
                         DbUpgOpen dbUpgOpen, String stageName, DbUpgThreads dbUpgThreads, BlockingQueue<String> queue) {
        this.database = database;
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.manageStatus = ManageStatus.getInstance();
        this.dbUpgOpen = dbUpgOpen;
        this.stageName = stageName;
        this.dbUpgThreads = dbUpgThreads;
        this.queue = queue;
    }

    public List<Callable<Integer>> createPdbUpgradeList(UpgradeLevel upgradeLevel, DbUpgUtils dbUpgUtils)
            throws AutoUpgException {
        // The error fields are shared, so they are reset on every call. A leftover isException
        // would otherwise fail the first PDB.
        msgeng = "";
        msgloc = "";
        msgerr = "";
        errorMessage = "";
        this.isException = false;

        logger.info(lang.entxt("START"));
        List<Callable<Integer>> pdbUpgTasks = new ArrayList<>();

        for (String pdb : upgCfg.getPdbNamesList(Stage.DBUPGRADE)) {
            // An existing marker named getSuccessFailureName(pdb, dbName) plus ".success" means
            // this PDB already finished, so reruns build no task for it.
            String successFileName = dbUpgUtils.getSuccessFailureName(pdb, upgCfg.getDbName()) + ".success";
            File successFile = new File(successFileName);

            //First check if there is a success status for the pdb, then remove it from pdb list
            if (successFile.exists()) {
                logger.info(lang.entxt("PDB_REMOVED", pdb), lang.txt("PDB_REMOVED", pdb));
                continue;
            }
            logger.info(lang.entxt("DUCL_M1", pdb));
            try {
                // TWO and THREE share one path that expands an application root into its PDBs. Any
                // other level, including ZERO, reaches default and fails the whole call.
                switch (upgradeLevel) {
                    case ONE:
                        processPdbsLevel1(pdb, pdbUpgTasks, upgradeLevel);
                        break;
                    case TWO:
                    case THREE:
                        processPdbsLevel2And3(pdb, pdbUpgTasks, upgradeLevel);
                        break;
                    case FOUR:
                        processPdbsLevel4(pdb, pdbUpgTasks, upgradeLevel);
                        break;
                    default:
                        isException = true;
                        msgeng = lang.entxt("INVALID_VALUE", upgCfg.getDbName(), upgradeLevel.name());
                        msgloc = lang.txt("INVALID_VALUE", upgCfg.getDbName(), upgradeLevel.name());
                        // The ERROR1412 "#" prefixed text goes on the queue, and it is also the
                        // message the finally block throws.
                        errorMessage = Constants.ERROR1412 + "#" + msgloc;
                        logger.error(msgeng, msgloc);
                        try {
                            // put blocks while a bounded queue is full. If interrupted, the
                            // interruption text is only appended to the messages.
                            queue.put(errorMessage);
                        } catch (InterruptedException ee) {
                            msgerr = msgerr + " | " + ee.getMessage();
                            errorMessage = errorMessage + " | " + ee.getMessage();
                        }
                        throw new AutoUpgException(msgeng);
                }
            } catch (SQLException e) {
                isException = true;
                msgeng = lang.entxt("DBAPP_QUERY_FAILED", pdb);
                msgloc = lang.txt("DBAPP_QUERY_FAILED", pdb);
                errorMessage = Constants.ERROR1412 + "#" + msgloc;
                logger.error(msgeng, e, msgloc);

                // With no driver message, the stack trace is used so the status and queue entry
                // still carry detail.
                if (e.getMessage() != null && (!e.getMessage().equals(""))) {
                    msgerr = e.getMessage();
                } else {
                    msgerr = Arrays.toString(e.getStackTrace());
                }
                errorMessage = errorMessage + " " + msgerr;
                try {
                    queue.put(errorMessage);
                } catch (InterruptedException ee) {
                    msgerr = msgerr + " | " + ee.getMessage();
                    errorMessage = errorMessage + " | " + ee.getMessage();
                }
            } catch (AutoUpgException e) {
                throw e;
            } finally {
                // Throwing here replaces any exception in flight, so the invalid-level and SQL
                // paths both surface as AutoUpgException(errorMessage). A failed status write is
                // only logged. STOP is logged once for each PDB that passes.
                if (isException) {
                    try {
                        manageStatus.writeJsonStatus(upgCfg.getSID(), stageName, 1, msgloc, lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"), true, msgerr);
                    } catch (UpgException ee) {
                        msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), lang.entxt("CONTINUE"));
                        msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE"));
                        logger.warn(msgeng, ee, msgloc);
                    }
                    throw new AutoUpgException(errorMessage);
                } else {
                    logger.info(lang.entxt("STOP"));
                }
            }
        }
        return pdbUpgTasks;
    }

    /**
     * - this function process the pdb names (db names included in the CDB) from Level 1,
     * - if the data file of that pdb has level 1, then create corresponding PdbThreads task
     * else skip it.
     *
     * @param pdb:          name of database to be processed
     * @param pdbUpgTasks:  list of PdbThreads task to be returned
     * @param upgradeLevel:
     * @throws SQLException
     */
    private void processPdbsLevel1(String pdb, List<Callable<Integer>> pdbUpgTasks, UpgradeLevel upgradeLevel) throws SQLException {
        if (database.isLevel1(pdb)) {
            msgeng = lang.entxt("UPGRADE_LEVEL_ADDED",
                    upgradeLevel.name(), pdb);
            logger.info(msgeng);
            pdbUpgTasks.add(new PdbThreads(dbUpgThreads, pdb, upgCfg, logger, upgradeLevel));
        } else {
            msgeng = lang.entxt("UPGRADE_LEVEL_SKIPPED",
                    upgradeLevel.name(), pdb);
            logger.info(msgeng);
        }
    }

    /**
     * - this function processes the database names from Level 2 or Level 3
     * - it opens the application root if needed and gets the
     * app pdbs associated with it.
     * - for each app pdb, create corresponding PdbThreads task
     *
     * @param pdb:          name of database to be processed
     * @param pdbUpgTasks:  list of PdbThreads task to be returned
     * @param upgradeLevel:
     * @throws SQLException
     * @throws AutoUpgException
     */
    private void processPdbsLevel2And3(String pdb, List<Callable<Integer>> pdbUpgTasks, UpgradeLevel upgradeLevel) throws AutoUpgException, SQLException {
        // The application root is opened before its PDBs are listed. A failed app-root query
        // throws here and stops the whole list.
        dbUpgOpen.openAppRoot(database, pdb, upgradeLevel);

        // A non-null result is a comma-separated list of names, and tasks are made for those names
        // rather than for pdb itself. Empty entries are dropped, so "A,,B" gives two tasks. Names
        // are not trimmed.
        String appRootClonePdbs = database.isLevel2or3(pdb);
        if (appRootClonePdbs != null) {
            String[] pdbNames = appRootClonePdbs.split(",");
            for (String pdbName : pdbNames) {
                if (pdbName != null && (!pdbName.equals(""))) {
                    msgeng = lang.entxt("UPGRADE_LEVEL_ADDED",
                            upgradeLevel.name(), pdbName);
                    logger.info(msgeng);
                    pdbUpgTasks.add(new PdbThreads(dbUpgThreads, pdbName, upgCfg, logger, upgradeLevel));
                }
            }
        } else {
            msgeng = lang.entxt("UPGRADE_LEVEL_SKIPPED",
                    upgradeLevel.name(), pdb);
            logger.info(msgeng);
        }
    }

    /**
     * - this function process the pdb names (db names included in the CDB) from Level 4,
     * - if the data file of that pdb has level 4, then create corresponding PdbThreads task
     * else skip it.
     *
     * @param pdb:          name of database to be processed
     * @param pdbUpgTasks:  list of PdbThreads task to be returned
     * @param upgradeLevel
     * @throws SQLException
     */
    private void processPdbsLevel4(String pdb, List<Callable<Integer>> pdbUpgTasks, UpgradeLevel upgradeLevel) throws SQLException {
        if (database.isLevel4(pdb)) {
            msgeng = lang.entxt("UPGRADE_LEVEL_ADDED",
                    upgradeLevel.name(), pdb);
            logger.info(msgeng);
            pdbUpgTasks.add(new PdbThreads(dbUpgThreads, pdb, upgCfg, logger, upgradeLevel));
        } else {
            msgeng = lang.entxt("UPGRADE_LEVEL_SKIPPED",
                    upgradeLevel.name(), pdb);
            logger.info(msgeng);
        }
    }
}
