/*
 * Drives the checks and fixups stages of one job and keeps the toolbox that each successful checks
 * stage leaves behind, so the matching fixups stage can reuse its inspector. runDBChecks either
 * runs the pre checks through PreChecks or runs the post checks itself. runDBFixups passes a pre
 * or post toolbox, reused or new, to PreFixups or PostFixups. Each runner is stored in running
 * before it starts, so stopNow reaches whichever runner is current.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * The checks and fixups stages of one job: PRECHECKS and POSTCHECKS, PREFIXUPS and POSTFIXUPS.
 * A fixups stage reuses the toolbox of the job's checks stage on its side, when one ran.
 */
public class AutoUpgChecks extends BackBone implements Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final BlockingQueue<String> queue;
    private ChecksToolBox preToolBox;
    private ChecksToolBox postToolBox;
    /**
     * The current stage's runner. It is volatile because stopNow reads it and may run on another
     * thread.
     */
    private volatile Stoppable running;

    public AutoUpgChecks(UpgradeConfig uc, UpgLogger logger, int jobId, BlockingQueue<String> queue) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.queue = queue;
    }

    /**
     * Any stage other than POSTCHECKS is run as the pre checks.
     */
    public void runDBChecks(Stage stage) throws AutoUpgException {
        if (stage == Stage.POSTCHECKS) {
            runPostChecks();
            return;
        }
        PreChecks checks = new PreChecks(uc, logger, queue, getJob().getJobId());
        // Set before executeChecks so that a stop during the checks reaches them.
        running = checks;
        checks.executeChecks();
        // This line is reached only when executeChecks returns normally. After a throw, preToolBox
        // keeps its earlier value, which is null on a first run.
        preToolBox = checks.getChecksToolBox();
    }

    /**
     * The checks of the upgraded database. Their findings are reported; none stops the job, since
     * the upgrade is done.
     */
    private void runPostChecks() throws AutoUpgException {
        ChecksToolBox toolBox = ChecksToolBox.createPostInstance(getJob().getJobId(), uc, logger, new PFileActions(uc, logger));
        running = toolBox;
        try {
            DBUpgradeInspector inspector = toolBox.initialSetup();
            logger.info(lang.entxt("EXECUTING_CHECKS", uc.getSID()));
            toolBox.setModuleLoc(lang.txt("DBCHK_POSTUPGRADE"));
            toolBox.notifyProgress();
            toolBox.startWork();
            toolBox.generateReports(ReportAssistant.newPostChecksAssistant(inspector.getSteadyData(), toolBox.getCheckList(), uc, logger));
            toolBox.scanResults(queue);
            // Checks that could not run fail the stage. By this point their lines are already on
            // the queue and the reports are written.
            if (toolBox.isExecutionWithErrors()) throw new AutoUpgException(Constants.ERROR1316);
            // Kept only on success, so a POSTFIXUPS after failed post checks gets a fresh post
            // toolbox.
            postToolBox = toolBox;
        } catch (AutoUpgException e) {
            toolBox.setExecStatus(1);
            toolBox.setMsgLoc(e.getMessage());
            throw e;
        } catch (Exception e) {
            toolBox.setExecStatus(1);
            logger.error(lang.entxt("EXCEPTION_ERROR"), e, lang.txt("EXCEPTION_ERROR"));
            throw new AutoUpgException(Constants.ERROR1306);
        } finally {
            // Writes status.json on success and failure alike, with execStatus 0 or 1.
            toolBox.setCheckStatus();
        }
    }

    /**
     * Runs the fixups of a checklist, which may be null when none is known.
     */
    public void runDBFixups(Stage stage, String checklist) throws AutoUpgException {
        int jobId = getJob().getJobId();
        if (stage == Stage.POSTFIXUPS) {
            // Reuses the post checks' toolbox when they succeeded. Otherwise it makes a fresh one
            // that has no inspector yet.
            ChecksToolBox toolBox = postToolBox != null ? postToolBox : ChecksToolBox.createPostInstance(jobId, uc, logger, new PFileActions(uc, logger));
            PostFixups fixups = new PostFixups(uc, logger, checklist, queue, jobId, toolBox);
            running = fixups;
            fixups.executeFixups();
        } else {
            // Any stage other than POSTFIXUPS takes the pre side.
            ChecksToolBox toolBox = preToolBox != null ? preToolBox : ChecksToolBox.createPreInstance(jobId, uc, logger, new PFileActions(uc, logger));
            PreFixups fixups = new PreFixups(uc, logger, checklist, queue, jobId, toolBox);
            running = fixups;
            fixups.executeFixups();
        }
    }

    @Override
    public void stopNow() {
        // Copied into a local first, so a change to running between the null test and the call
        // cannot cause a null call.
        Stoppable current = running;
        if (current != null) {
            current.stopNow();
        }
    }
}
