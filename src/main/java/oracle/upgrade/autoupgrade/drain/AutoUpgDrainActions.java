package oracle.upgrade.autoupgrade.drain;

import java.sql.SQLException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AbstractNonCDBToPDB;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ConfigureNewPDBForUpgrade;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CreatePluggableDatabase;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PerformDescribe;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.QuickPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.StartDB;
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.StageDrainProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The DRAIN stage of a job: the password file goes to the target home, the state of the PDBs is
 * saved for the post-upgrade DBState step, the redo transport to a standby is deferred, a
 * clusterware database is stopped and disabled, the Windows services are switched, and for the
 * work options that plug in before the upgrade each entry is checked, plugged into the target CDB
 * and opened there for the upgrade. The stage status is written on success and on failure.
 */
public class AutoUpgDrainActions extends BackBone implements Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final DrainProgressHelper progressHelper;
    private final DispatcherHelper dispHelper;
    private final DispatcherHelperEngine engine;
    private final List<NonCDBToPDBProperties> plugIns = new CopyOnWriteArrayList<>();
    private volatile boolean stopRequested;

    public AutoUpgDrainActions(UpgradeConfig uc, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.progressHelper = new DrainProgressHelper(uc, logger);
        Database source = Database.useSource(logger, uc, Stage.DRAIN.name());
        this.dispHelper = new DispatcherHelper.DispatcherHelperBuilder().db(source).uc(uc).logger(logger)
                .job(jobId).stage(Stage.DRAIN.name()).build();
        this.engine = new DispatcherHelperEngine(uc, logger, source, jobId);
    }

    public void runDrainActions() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        try {
            progressHelper.updateProgress(StageDrainProgress.DRAIN_RUNNING, lang.txt("STARTIMG_DRAIN"));
            step(new PasswordFileCopy(uc, logger));
            checkStop();
            DBState.save(logger, uc);
            if (hasStandby()) {
                step(new DeferStandby(uc, logger));
            }
            if (uc.getRACInfo().isClusterwareResource()) {
                checkStop();
                DispatcherHelperEngine.shutdownRACServices(dispHelper);
                DispatcherHelperEngine.shutdownDisableStartRAC(dispHelper);
            }
            if (Constants.IS_WINDOWS) {
                checkStop();
                engine.windowsWork();
            }
            if (uc.getWorkOption().pluginBeforeUpgrade()) {
                plugIn();
            }
            progressHelper.updateProgress(StageDrainProgress.DRAIN_COMPLETED, lang.txt("FINISH_DRAIN_SUCCESSFULLY"));
            progressHelper.writeStatusSuccess();
        } catch (AutoUpgException e) {
            progressHelper.writeStatusError(e, lang.txt("FAILED_DRAIN", e.getMessage()));
            throw e;
        } finally {
            logger.info(lang.entxt("END"));
        }
    }

    /**
     * Each entry: the original database up, the quick check, its description, the full check,
     * the new PDB made in the target CDB from that description and opened there for the upgrade.
     * NONCDBTOPDBXY goes on from there.
     */
    private void plugIn() throws AutoUpgException {
        uc.getPdbList().forEach(c -> plugIns.add(new NonCDBToPDBProperties.NonCDBBuilder().job(getJob().getJobId())
                .logger(logger).uc(uc).container(c).stage(Stage.DRAIN).build()));
        for (NonCDBToPDBProperties p : plugIns) {
            task(new StartDB(p));
            step(new QuickPluginCompatibility(p));
            task(new PerformDescribe(p, true));
            step(new CheckPluginCompatibility(p));
            task(new CreatePluggableDatabase(p));
            step(new ConfigureNewPDBForUpgrade(p));
        }
    }

    /** A DRAIN stage's standby: a standby destination among the archive destinations. */
    private boolean hasStandby() throws AutoUpgException {
        try {
            return !"0".equals(ExecuteSql.execFromSource(logger, uc)
                    .simpleQuery("select count(*) from v$archive_dest where target = 'STANDBY';").trim());
        } catch (SQLException e) {
            throw new AutoUpgException(Constants.ERROR1711 + "#" + e.getMessage(), e);
        }
    }

    private void step(DrainStep step) throws AutoUpgException {
        checkStop();
        progressHelper.updateProgress(StageDrainProgress.DRAIN_RUNNING, step.getMessage());
        updateMessage(step.getMessage());
        step.executeStep();
    }

    private void task(AbstractNonCDBToPDB task) throws AutoUpgException {
        checkStop();
        task.action();
    }

    private void checkStop() throws JobAbortRequest {
        if (stopRequested) {
            throw new JobAbortRequest();
        }
    }

    public void windowsWorkReinstate() throws AutoUpgException {
        engine.windowsWorkReinstate();
    }

    public void deleteUpgService() throws AutoUpgException {
        engine.deleteUpgService();
    }

    /** No further step starts; the SQL and scripts of the plug-in that run are ended. */
    @Override
    public void stopNow() {
        logger.info(lang.entxt("DRAIN_STOP", uc.getSID()), lang.txt("DRAIN_STOP", uc.getSID()));
        stopRequested = true;
        for (NonCDBToPDBProperties p : plugIns) {
            p.getOriginalDBSql().stopAllSql();
            p.getTargetCDBSql().stopAllSql();
            p.getProcessList().forEach(Process::destroyForcibly);
        }
    }
}
