/*
 * Runs the post-upgrade fixups for one job and then re-checks the result. executeFixups records
 * the POSTFIXUPS stage on the shared checks toolbox and runs the fixup scripts through its own
 * FixesToolBox. It then obtains an inspector from the checks toolbox, re-runs the checks in the
 * fixups list, and hands the results to evaluateNonFixables. stopNow sets a flag that
 * executeFixups reads once, and it also forwards the stop to both toolboxes. Every path ends with
 * the fixup status being set and reports being generated.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

class PostFixups extends BackBone implements Fixable, Stoppable {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final String checklistLocation;
    private final ChecksToolBox checksToolBox;
    private final FixesToolBox fixupsToolBox;
    private final BlockingQueue<String> queue;
    /**
     * Set by stopNow and read once in executeFixups, after the fixups and inspector setup have
     * finished, where it is turned into a JobAbortRequest.
     */
    private boolean interruptedExternally = false;

    PostFixups(UpgradeConfig uc, UpgLogger logger, String checklistLocation, BlockingQueue<String> queue, int jobId, ChecksToolBox checksToolBox) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.checklistLocation = checklistLocation;
        this.checksToolBox = checksToolBox;
        // The fixups toolbox belongs to this object, while the checks toolbox comes from the
        // caller and is shared with it.
        this.fixupsToolBox = FixesToolBox.createPostInstance(jobId, uc, logger);
        this.queue = queue;
    }

    @Override
    public void executeFixups() throws AutoUpgException {
        try {
            checksToolBox.setStage(Stage.POSTFIXUPS);
            fixupsToolBox.executeFixups(uc.path(Directories.POSTFIXUPS_DIR.name()), queue, checklistLocation, checksToolBox);
            // The inspector used for re-checking is obtained only after the fixup scripts have
            // run.
            DBUpgradeInspector dbUpgradeInspector = this.checksToolBox.initializeDBUI(true);
            // This is the only interruption point, so a stop requested during fixups lets them
            // finish before the job aborts.
            if (interruptedExternally) throw new JobAbortRequest();
            dbUpgradeInspector.setLogsBase(uc.path(Directories.POSTFIXUPS_DIR.name()));
            fixupsToolBox.setModuleLoc(lang.txt("DBFIX_POSTUPGRADE"));
            // Re-runs the fixups list under the POSTCHECKS stage, and the resulting map is what
            // evaluateNonFixables judges.
            Map<String, List<CheckResult>> fixupsListAfterFixes = dbUpgradeInspector.executeChecks(fixupsToolBox.getFixupsList(), Stage.POSTCHECKS);
            fixupsToolBox.evaluateNonFixables(fixupsListAfterFixes, checksToolBox);
        } catch (JobAbortRequest jar) {
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(lang.txt("INTERRUPTED_FIXUPS", uc.getSID()));
            logger.error(lang.entxt("INTERRUPTED_FIXUPS", uc.getSID()), jar, lang.txt("INTERRUPTED_FIXUPS", uc.getSID()));
            throw jar;
        } catch (SteadyDataInitException e) {
            fixupsToolBox.setExecStatus(1);
            this.checksToolBox.setMsgLoc(e.getMessage());
            throw e;
        } catch (AutoUpgException ex) {
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(ex.getMessage() + " " + lang.txt("FIXUPS_NOT_COMPLETED", uc.getSID()));
            // Only the three listed error codes propagate. Any other AutoUpgException is recorded
            // and swallowed, so the method returns normally with an exec status of 1.
            if (ex.getMessage().contains(Constants.ERROR1312) || ex.getMessage().contains(Constants.ERROR1316) || ex.getMessage().contains(Constants.ERROR1318)) {
                throw ex;
            }
        } catch (Exception e) {
            fixupsToolBox.setExecStatus(1);
            logger.error(lang.entxt("FIXUPS_NOT_COMPLETED", uc.getSID()), e, lang.txt("FIXUPS_NOT_COMPLETED", uc.getSID()));
            // Unexpected exceptions are logged and replaced by ERROR1301, so callers only ever
            // receive AutoUpgException or its subtypes.
            throw new AutoUpgException(Constants.ERROR1301);
        } finally {
            // Runs on success and on every failure path, so the status and reports exist even when
            // an exception escapes.
            fixupsToolBox.setFixupStatus();
            fixupsToolBox.generateReports();
        }
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        // The flag is set before the stop is forwarded, so the next check in executeFixups aborts.
        interruptedExternally = true;
        this.checksToolBox.stopNow();
        this.fixupsToolBox.stopNow();
        logger.info(lang.entxt("END"));
    }
}
