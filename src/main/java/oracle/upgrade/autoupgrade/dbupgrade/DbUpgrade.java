package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The database upgrade of one job: opens the root or the non-CDB in upgrade mode with the
 * during-upgrade pfile, upgrades it with the target home's driver, then the PDBs of a CDB level
 * by level on an executor. When the work option has plugged the entry into the target CDB before
 * the upgrade, only its PDBs there are upgraded. Every container is recompiled after its upgrade when run_utlrp asks
 * for it, and leaves a success or failure marker that a resumed run reads.
 */
public final class DbUpgrade {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final BlockingQueue<String> queue;
    private final Database database;
    private final DbUpgOpen dbUpgOpen;
    private final DbUpgUtils dbUpgUtils;
    private final DbUpgThreads dbUpgThreads;
    private volatile ExecutorService executor;

    public DbUpgrade(UpgradeConfig upgCfg, UpgLogger logger, int jobId, BlockingQueue<String> queue) {
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.queue = queue;
        // A work option that plugs in before the upgrade upgrades the new PDBs in the target CDB.
        this.database = upgCfg.getWorkOption().pluginBeforeUpgrade() ? Database.useTargetCDB(logger, upgCfg, Stage.DBUPGRADE.name())
                : Database.useTarget(logger, upgCfg, Stage.DBUPGRADE.name());
        this.dbUpgOpen = new DbUpgOpen(upgCfg, logger, queue, Stage.DBUPGRADE.name());
        this.dbUpgUtils = new DbUpgUtils(upgCfg, logger);
        this.dbUpgThreads = new DbUpgThreads(upgCfg, logger, jobId, queue, database, dbUpgOpen, dbUpgUtils);
    }

    /**
     * @return 0 when every container was upgraded, non-zero when one failed or the upgrade was
     *         aborted (the errors are on the status and the queue)
     * @throws AutoUpgException when the upgrade cannot start or the PDB list cannot be made
     */
    public int upgradeStartUp() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        copyDuringUpgradePfile();
        if (upgCfg.getWorkOption().pluginBeforeUpgrade()) {
            int status = upgradePdbs();
            logger.info(lang.entxt("STOP"));
            return status;
        }
        String root = upgCfg.isCdb() ? UpgradeConfig.ROOT : null;
        int status = dbUpgThreads.openRoot(root) != 0
                ? dbUpgThreads.fail(root, lang.txt("DBOPEN_FAILED", upgCfg.getDbName(), ""))
                : dbUpgThreads.upgrade(root);
        if (status == 0 && upgCfg.isCdb()) {
            status = upgradePdbs();
        }
        logger.info(lang.entxt("STOP"));
        return status;
    }

    /** Stops the drivers, the SQL and the PDB tasks that run, so that upgradeStartUp ends non-zero. */
    public int abortDbUpgrade() {
        logger.info(lang.entxt("DBUPGRADE_KILLED"));
        dbUpgThreads.stop();
        ExecutorService running = executor;
        if (running != null) {
            running.shutdownNow();
        }
        return 0;
    }

    /**
     * The during-upgrade pfile goes to the dbupgrade folder as the one the database is opened with
     * in upgrade mode and restarted with after the upgrade.
     */
    private void copyDuringUpgradePfile() throws AutoUpgException {
        Path target = Paths.get(upgCfg.path(Directories.DBUPGRADE_DIR.name()), PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora");
        try {
            Files.copy(Paths.get(PFileLocation.getDuringPFileLocation(upgCfg)), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error(lang.entxt("PFILE_CREATE_FAILED", target, e.toString()), lang.txt("PFILE_CREATE_FAILED", target, e.toString()));
            throw new AutoUpgException(Constants.ERROR1412 + "#" + lang.txt("PFILE_CREATE_FAILED", target, e.toString()));
        }
    }

    /** The PDBs of the stage, level ONE to FOUR; the PDBs of a level run side by side. */
    private int upgradePdbs() throws AutoUpgException {
        DbUpgCallList callList = new DbUpgCallList(database, upgCfg, logger, dbUpgOpen, Stage.DBUPGRADE.name(), dbUpgThreads, queue);
        int status = 0;
        for (UpgradeLevel level : EnumSet.range(UpgradeLevel.ONE, UpgradeLevel.FOUR)) {
            List<Callable<Integer>> tasks = callList.createPdbUpgradeList(level, dbUpgUtils);
            if (tasks.isEmpty()) {
                continue;
            }
            executor = Executors.newFixedThreadPool(Math.min(tasks.size(), Constants.CPU_CORES));
            try {
                for (Future<Integer> result : executor.invokeAll(tasks)) {
                    status |= result.get();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                status = 1;
            } catch (ExecutionException | CancellationException e) {
                status = dbUpgThreads.fail(null, e.toString());
            } finally {
                executor.shutdownNow();
            }
        }
        return status;
    }
}
