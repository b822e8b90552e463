/*
 * Shared base for the mode helpers that run a job's queued stages and keep per-stage progress. The
 * constructor marks every queued stage NOT_STARTED in an insertion-ordered map. On a resumed job,
 * cleanLinkedHashMap removes finished stages from the head of the queue and marks them FINISHED,
 * so subclasses run only stages still NOT_STARTED. Each stage goes through apply or apply2, which
 * check the kill flag, record RUNNING, call the wrapper, record FINISHED and mark the map.
 * killStage sets that flag and asks the wrapper to stop the current stage, so no further stage
 * starts after an accepted abort.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileReplicator;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class AbstractHelper extends BackBone {
    final Language lang = Language.getInstance();
    /**
     * Name of the stage last finished through apply or apply2; empty until one finishes.
     */
    String stage = "";
    /**
     * Insertion order follows the queue, so the logged keySet shows stages in run order. A stage
     * missing from the queue has no entry, and get returns null for it, which never equals
     * NOT_STARTED.
     */
    final Map<Stage, StageStatus> linkedHashMap = new LinkedHashMap<>();
    /**
     * Job stage when this helper was built; SETUP means a first run, any other stage means a
     * resume.
     */
    final Stage initialStage;
    final UpgLogger logger;
    final UpgradeConfig uc;
    /**
     * Stage names in run order; each must match a Stage constant because Stage.valueOf parses
     * them, and cleanLinkedHashMap consumes finished entries from its head.
     */
    final Queue<String> queue;
    final ExecutionWrapper wrapper;
    final String duringUpgradePfileSourcePath;
    final String duringUpgradePfile;
    final String pfileForTZUpgTargetPath;
    final Database database;
    final ManageStatus manageStatus;
    ExecHelper2 execHelper2 = null;
    ExecHelper<Stage> execHelper = null;
    /** Set once an abort has been accepted: no further stage starts. */
    private volatile boolean killed;

    protected AbstractHelper(int jobId, UpgLogger logger, UpgradeConfig uc, Queue<String> queue, ExecutionWrapper wrapper) {
        setJobId(jobId);
        initialStage = getJob().getStage();
        this.logger = logger;
        this.uc = uc;
        this.queue = queue;
        this.wrapper = wrapper;
        database = Database.useTarget(logger, uc, getJob().getStageName());
        manageStatus = ManageStatus.getInstance();
        // Every queued stage starts as not started
        for (String key : queue) {
            // Stage.valueOf throws IllegalArgumentException for a name with no matching constant,
            // and a duplicate name just rewrites its own key.
            linkedHashMap.put(Stage.valueOf(key), StageStatus.NOT_STARTED);
        }
        duringUpgradePfileSourcePath = uc.path(Directories.DBUPGRADE_DIR.name());
        // File name only; its directory is kept in duringUpgradePfileSourcePath, and copyPfile
        // receives both.
        duringUpgradePfile = PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
        pfileForTZUpgTargetPath = uc.getTargetHome() + Constants.pfileForTZUpgPath;
        logger.info(lang.entxt("ORIGINAL_Q", linkedHashMap.keySet()));
    }

    /**
     * Marks the stage FINISHED instead of removing its key, so later map checks skip it, and
     * returns its name for setStage.
     */
    private String removeStage(Stage stage) {
        linkedHashMap.put(stage, StageStatus.FINISHED);
        return stage.toString();
    }

    /**
     * On a resume, removes queue entries from the head while they differ from the job's recorded
     * stage, or all of them when the job already succeeded, and marks each FINISHED. Example:
     * queue PRECHECKS, PREFIXUPS, DRAIN with recorded stage DRAIN and an unfinished job removes
     * PRECHECKS and PREFIXUPS and stops at DRAIN, so DRAIN runs again.
     */
    protected void cleanLinkedHashMap() {
        List<Stage> stagesToProcess = new ArrayList<>(linkedHashMap.keySet());
        if (initialStage != Stage.SETUP) {
            Stage stage = getJob().getStage();
            logger.info(lang.entxt("RESTORING_JOB", uc.getSID(), stage.toString(), getJob().getStatusName(), getJob().getOperationName()));
            pulse();
            // When the recorded job already succeeded, the loop removes every entry whatever its
            // name, unless the recorded stage is SETUP or PREUPGRADE.
            boolean finishedJob = JobsMonitor.checkForSuccessfulJob(getJob());
            Stage lastFinishedStage = Stage.SETUP;
            String queueElement;
            while ((queueElement = queue.peek()) != null) {
                if (!queueElement.equals(stage.toString()) || finishedJob) {
                    // A job recorded at SETUP or PREUPGRADE keeps its whole queue, even when
                    // finishedJob is true.
                    if (stage == Stage.SETUP || stage == Stage.PREUPGRADE) {
                        break;
                    }
                    lastFinishedStage = Stage.valueOf(queue.poll());
                    linkedHashMap.put(lastFinishedStage, StageStatus.FINISHED);
                    stagesToProcess.remove(lastFinishedStage);
                } else {
                    break;
                }
            }
            // A checks stage that was the last one removed is reopened, so it runs again on
            // resume. Example: queue PRECHECKS, PREFIXUPS with recorded stage PREFIXUPS removes
            // PRECHECKS, then sets it back to NOT_STARTED. stagesToProcess, used only for the log
            // line, still leaves it out.
            if (lastFinishedStage == Stage.PRECHECKS || lastFinishedStage == Stage.POSTCHECKS) {
                linkedHashMap.put(lastFinishedStage, StageStatus.NOT_STARTED);
            }
        } else {
            logger.info(lang.entxt("STARTING_JOB_FIRST_EXECUTION"));
        }
        logger.info(lang.entxt("JOB_Q", stagesToProcess));
    }

    void setStage(String stage) {
        this.stage = stage;
    }

    public String getStage() {
        return this.stage;
    }

    /**
     * The flag is set before the wrapper is asked to stop, so the stage loop cannot start another
     * stage in between. If killTask throws, including ERROR1605 for a stage with no stop path, the
     * flag is cleared and the error is rethrown as ERROR1602 with the cause appended after a hash
     * sign.
     */
    public void killStage() throws AutoUpgException {
        killed = true;
        try {
            wrapper.killTask(getJob().getStage());
        } catch (Exception e) {
            killed = false;
            throw new AutoUpgException(Constants.ERROR1602 + "#" + e);
        }
    }

    /** Stops the job before a stage starts once an abort has been accepted. */
    void checkKilled() throws JobAbortRequest {
        if (killed) {
            throw new JobAbortRequest();
        }
    }

    /**
     * The kill check comes before any status update, so an aborted job never shows the next stage
     * as RUNNING. If the functor throws, FINISHED is not recorded and the map entry stays
     * NOT_STARTED.
     */
    void apply(Stage stage, ExecHelper<Stage> functorWithParameter) throws AutoUpgException {
        checkKilled();
        updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, "");
        logger.info(lang.entxt("EXECUTING_JOB", stage.name()));
        functorWithParameter.apply(stage);
        updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, " ");
        logger.info(lang.entxt("FINISH_JOB", stage.name()));
        setStage(removeStage(stage));
    }

    /**
     * Same sequence as apply, for a functor that takes no stage argument.
     */
    void apply2(Stage stage, ExecHelper2 functorWithoutParameter) throws AutoUpgException {
        checkKilled();
        updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, "");
        logger.info(lang.entxt("EXECUTING_JOB", stage.name()));
        functorWithoutParameter.apply2();
        updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, " ");
        logger.info(lang.entxt("FINISH_JOB", stage.name()));
        setStage(removeStage(stage));
    }

    /**
     * Opens the upgraded database in restricted mode: a single database through the during-upgrade
     * pfile, or, when the work option plugs in before upgrade, every PDB in the config through the
     * target CDB. A nonzero return code writes a failure status that names the user log and then
     * throws ERROR1401.
     */
    private void restartDBInNormalModeAfterUpgradeWithDuringPFile() throws AutoUpgException {
        String dbName = uc.getSID().toLowerCase();
        int retStat;
        String duringUpgradePfile = uc.path(Directories.DBUPGRADE_DIR.name())
                + Constants.FILE_SEP
                + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
        String dispUserLog = uc.path(Directories.JOB_DIRECTORY.name()) + Constants.FILE_SEP + "autoupgrade_" + getJob().getLogExtension() + "_user.log";
        if (!uc.getWorkOption().pluginBeforeUpgrade()) {
            retStat = database.dbOpenRestricted(duringUpgradePfile);
        } else {
            Database db = Database.useTargetCDB(logger, uc, Stage.DBUPGRADE.name());
            retStat = db.openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.RESTRICTED);
        }
        if (retStat != 0) {
            logger.error(lang.entxt("DBOPEN_FAILED", dbName, ""), lang.txt("DBOPEN_FAILED", dbName, ""));
            try {
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 1, null, lang.txt("DEPLOYUPG_REASON", dispUserLog), lang.txt("MANUAL"), lang.txt("RETURN_ERROR"), false, "");
            } catch (UpgException e) {
                // A failure to write the status file is only logged as a warning, so ERROR1401 is
                // still thrown.
                logger.warn(lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE")), e, lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE")));
            }
            throw new AutoUpgException(Constants.ERROR1401);
        }
        String msgeng = lang.entxt("DBOPEN_UPGRADE_OKAY", dbName);
        logger.info(msgeng);
    }

    /**
     * The restart runs only after apply2 returns normally; a failed or killed upgrade throws first
     * and skips it.
     */
    void wrapperUpgrade() throws AutoUpgException {
        execHelper2 = () -> wrapper.executeDbUpgrade();
        updateStage(Stage.DBUPGRADE);
        apply2(Stage.DBUPGRADE, execHelper2);
        updateMessage(lang.entxt("RESTARTING_DB"));
        restartDBInNormalModeAfterUpgradeWithDuringPFile();
    }

    /**
     * The result comes straight from DispatcherOSHelper.copyPfile, given the during-upgrade
     * pfile's directory and name and the target path built from the target home.
     */
    boolean copyPfile() throws AutoUpgException {
        return DispatcherOSHelper.copyPfile(duringUpgradePfileSourcePath, pfileForTZUpgTargetPath, duringUpgradePfile, uc, logger);
    }

    /**
     * Postchecks and postfixups both go through apply, which passes their stage on to the wrapper.
     */
    void wrapperPostChecks() throws AutoUpgException {
        execHelper = st -> wrapper.executeDbChecks(st);
        updateStage(Stage.POSTCHECKS);
        apply(Stage.POSTCHECKS, execHelper);
    }

    void wrapperPostFixups() throws AutoUpgException {
        execHelper = st -> wrapper.executeFixups(st);
        updateStage(Stage.POSTFIXUPS);
        apply(Stage.POSTFIXUPS, execHelper);
    }

    /**
     * The during-upgrade pfile is created first because the database is opened for upgrade with it
     * at the end. In between, the Windows service is stopped and then created again, and the open
     * uses a fresh target Database for DBUPGRADE, not the field.
     */
    void windowsPreviousWork() throws AutoUpgException {
        PFileReplicator replicator = PFileReplicator.newInstance(uc, logger, PFileLocation.getDuringPFileLocation(uc));
        String duringPfile = replicator.createPFile();
        logger.info(lang.entxt("PFILE_CREATION", duringPfile));
        DispUtils.stopWindowsService(this.database, uc, logger, getJob().getJobId());
        DispUtils.createWindowsService(this.database, uc, logger, getJob().getJobId());
        Database database = Database.useTarget(logger, uc, Stage.DBUPGRADE.name());
        database.dbOpenForUpgrade(duringPfile);
    }
}
