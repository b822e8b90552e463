/*
 * Runs the pre-upgrade checks for one job and decides whether their outcome blocks the upgrade.
 * executeChecks first performs the initial setup through a ChecksToolBox that shares a
 * PFileActions instance, then applies the parameter-file changes, runs the checks, writes reports
 * and scans the results into the queue. Errors during execution raise ERROR1316. Blockers only
 * warn in ANALYZE mode but fail the job with ERROR1303 in DEPLOY mode. stopNow sets a flag that is
 * checked at two points and forwards the stop to the toolbox.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

class PreChecks extends BackBone implements Checkable, Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final PFileActions pFileActions;
    private final ChecksToolBox checksToolBox;
    private final BlockingQueue<String> queue;
    private boolean interruptedExternally = false;

    PreChecks(UpgradeConfig uc, UpgLogger logger, BlockingQueue<String> queue, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        // A single PFileActions instance is created here, shared with the checks toolbox and used
        // later by preUpgradeOnlyPfileActions.
        this.pFileActions = new PFileActions(uc, logger);
        this.checksToolBox = ChecksToolBox.createPreInstance(jobId, uc, logger, pFileActions);
        this.queue = queue;
    }

    @Override
    public void executeChecks() throws AutoUpgException, JobAbortRequest {
        try {
            // initialSetup must come first because it supplies the inspector that every later step
            // uses.
            DBUpgradeInspector dbUpgradeInspector = this.checksToolBox.initialSetup();
            // The flag is tested only after setup and after startWork, so a stop request never
            // cuts a running step short.
            if (interruptedExternally) throw new JobAbortRequest();
            preUpgradeOnlyPfileActions();
            logger.info(lang.entxt("EXECUTING_CHECKS", uc.getSID()));
            dbUpgradeInspector.setLogsBase(checksToolBox.getStageDirectory(Stage.PRECHECKS));
            this.checksToolBox.setModuleLoc(lang.txt("DBCHK_PREUPGRADE"));
            logger.info(lang.entxt("EXECUTING_COMMANDS", lang.entxt("DBCHK_PREUPGRADE")));
            this.checksToolBox.notifyProgress();
            // notifyProgress is called before startWork, which runs the check list.
            this.checksToolBox.startWork();
            if (interruptedExternally) throw new JobAbortRequest();
            logger.info(lang.entxt("FINISHED_CHECKS", uc.getSID()));
            // Reports are generated before the error and blocker tests, so they are written even
            // when those tests throw.
            checksToolBox.generateReports(ReportAssistant.newPreChecksAssistant(dbUpgradeInspector.getSteadyData(), this.checksToolBox.getCheckList(), uc, logger));
            this.checksToolBox.scanResults(queue);
            // Execution errors take precedence: blockers are never evaluated when ERROR1316 is
            // raised.
            if (checksToolBox.isExecutionWithErrors()) throw new AutoUpgException(Constants.ERROR1316);
            List<String> nonFixables = checksToolBox.getPreCheckBlockers(checksToolBox.getCheckList());
            if (nonFixables.size() > 0) {
                String nonFixableString = String.join(Constants.NEW_LINE, nonFixables);
                // Modes other than ANALYZE and DEPLOY match no case, so their blockers are
                // ignored. Only DEPLOY marks the job failed and throws.
                switch (Settings.getInstance().getDepMode()) {
                    case ANALYZE:
                        logger.warn(lang.entxt("FIXUPS_NON_FIXABLE", nonFixableString), lang.txt("FIXUPS_NON_FIXABLE", nonFixableString));
                        break;
                    case DEPLOY:
                        this.checksToolBox.setExecStatus(1);
                        this.checksToolBox.setMsgLoc(Constants.ERROR1303);
                        logger.error(lang.entxt("FIXUPS_NON_FIXABLE", nonFixableString), lang.txt("FIXUPS_NON_FIXABLE", nonFixableString));
                        throw new AutoUpgException(Constants.ERROR1303);
                }
            }
        } catch (SteadyDataInitException | JobAbortRequest e) {
            this.checksToolBox.setExecStatus(1);
            this.checksToolBox.setMsgLoc(e.getMessage());
            throw e;
        } catch (AutoUpgException e) {
            this.checksToolBox.setExecStatus(1);
            this.checksToolBox.setMsgLoc(e.getMessage());
            // A null message is tolerated here. Only ERROR1303, ERROR1316 and ERROR1318 are
            // rethrown; any other AutoUpgException is recorded and swallowed.
            if (e.getMessage() != null && (e.getMessage().contains(Constants.ERROR1303) || e.getMessage().contains(Constants.ERROR1316) || (e.getMessage().contains(Constants.ERROR1318)))) {
                throw e;
            }
        } catch (Exception e) {
            this.checksToolBox.setExecStatus(1);
            logger.error(lang.entxt("EXCEPTION_ERROR"), e, lang.txt("EXCEPTION_ERROR"));
            // Anything else, including an IOException from the parameter-file actions, becomes
            // ERROR1306.
            throw new AutoUpgException(Constants.ERROR1306);
        } finally {
            // Only the check status is set here, because reports were already written in the main
            // path.
            this.checksToolBox.setCheckStatus();
        }
    }

    @Override
    public ChecksToolBox getChecksToolBox() {
        return checksToolBox;
    }

    private void preUpgradeOnlyPfileActions() throws IOException {
        // Updates the parameter files and then applies the custom ones. This runs only in this
        // pre-upgrade path, before any check executes.
        pFileActions.updatePFiles();
        pFileActions.customPFiles();
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        // There is no fixups toolbox in this class, so only the checks toolbox is told to stop.
        interruptedExternally = true;
        this.checksToolBox.stopNow();
        logger.info(lang.entxt("END"));
    }
}
