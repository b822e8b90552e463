package oracle.upgrade.autoupgrade.preupgrade;

import java.io.File;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.StagePreUpgradeProgress;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Auto upgrade pre-upgrade actions helper
 */
public class AutoUpgPreActions extends BackBone {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger jobLogger;
    private final UpgLogger logger;

    /**
     * Private constructor
     * @param uc
     * @param jobLogger
     * @param jobId
     */
    private AutoUpgPreActions(UpgradeConfig uc, UpgLogger jobLogger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.jobLogger = jobLogger;
        // This logger writes preupgrade.log in the preupgrade directory. It shares the job
        // logger's local and incident loggers, so those loggers receive the same messages.
        this.logger = new UpgLoggerBuilder(
                uc.path(Directories.PREUPGRADE_DIR.name()))
                .newAppender("preupgrade.log")
                .shareLocalLoggers(jobLogger)
                .shareIncidentLoggers(jobLogger)
                .create();
    }

    /**
     * Creates new instance of AutoUpgPreActions class
     * @param uc UpgradeConfig object
     * @param logger UpgLogger
     * @param jobId Job ID
     * @return an instance of AutoUpgPreActions class
     */
    public static AutoUpgPreActions newInstance(UpgradeConfig uc,
        UpgLogger logger, int jobId) {
        return new AutoUpgPreActions(uc, logger, jobId);
    }

    /**
     * Executes AutoUpgradePreActions
     *
     * @throws AutoUpgException pre-upgrade actions failed
     */
    public void runPreActions() throws AutoUpgException {

        try {
            jobLogger.info(lang.entxt("START"));
            // Progress is reset to 0 before any work starts, so a rerun does not show a stale
            // result.
            updateProgress(StagePreUpgradeProgress.PREUPGRADE_RUNNING, "");
            File file = new File(uc.path(Directories.PREUPGRADE_DIR.name()));
            if (!file.exists()) {
                // mkdirs is tried only when the directory is absent. A failed mkdirs records
                // status 1 and ERROR1900, then aborts before the before-action is run.
                if (!file.mkdirs()) {
                    String errMsg = lang.txt("CANNOT_CREATE_PREUPGRADE_DIR",
                            Directories.PREUPGRADE_DIR.name(), Constants.ERROR1900);
                    jobLogger.error(errMsg);
                    updateStatus(getJob().getDbname(),
                            getJob().getStageName(),
                            1,
                            lang.txt("NONE"),
                            lang.txt("NONE"),
                            lang.txt("MANUAL"),
                            lang.txt("NONE"),
                            true,
                            errMsg);
                    updateProgress(StagePreUpgradeProgress.PREUPGRADE_COMPLETED, errMsg);
                    throw new AutoUpgException(Constants.ERROR1900);
                }
            }
            
            // With no before-action script configured, only a message is logged.
            if (uc.getBeforeAction().isUndefined()) {
                logger.infoBoth("PAM_M3");
            } else { // before action script is defined
                logger.infoBoth("PAM_M4", uc.getBeforeAction().getScript(), uc.getBeforeAction().isCritical());
                try {
                    // Only IllegalStateException is turned into ERROR1901. Any other runtime
                    // exception propagates as it is. In either case, the inner finally still
                    // records that the action was called.
                    ActionsExecutor.runBeforeAction(uc, logger);
                } catch (IllegalStateException e) {
                    updateStatus(getJob().getDbname(),
                            getJob().getStageName(),
                            1,
                            lang.txt("NONE"),
                            lang.txt("NONE"),
                            lang.txt("MANUAL"),
                            lang.txt("NONE"),
                            true,
                            new AutoUpgException(Constants.ERROR1901).getMessage());
                    updateProgress(StagePreUpgradeProgress.PREUPGRADE_COMPLETED, new AutoUpgException(Constants.ERROR1901).getMessage());
                    throw new AutoUpgException(Constants.ERROR1901 + "#" + e.getMessage());
                } finally {
                    // record in the job context that the before action was called
                    addJobContext(RollBackList.BEFORE_ACTION_CALLED.name(), "nice");
                }
            }
            // Status code 0 and progress 1 are written on success only; the failure paths above
            // have written their own.
            updateStatus(getJob().getDbname(),
                    getJob().getStageName(),
                    0,
                    "",
                    "",
                    "",
                    "",
                    false,
                    lang.txt("NONE"));
            updateProgress(StagePreUpgradeProgress.PREUPGRADE_COMPLETED, "");
        } finally {
            // This block runs on success and on every failure path: it logs END and closes the
            // stage logger.
            jobLogger.info(lang.entxt("END"));
            // The stage logger is stopped last so that all earlier messages still reach
            // preupgrade.log.
            logger.stopStageLogger();
        }
    }

    /**
     * Updates progress
     * @param status Progress status
     * @param message Detail information about progress
     */
    private void updateProgress(int status, String message) throws AutoUpgException {
        // Progress is looked up by SID. A missing job or missing stage progress is only warned
        // about or skipped, and never aborts the stage.
        AutoJobProgress progress = (AutoJobProgress) ManageProgress.getInstance().
                getProgress().getJob(uc.getSID());
        if (progress != null) {
            progress.setCurrentStage(Stage.PREUPGRADE.name());
            StagePreUpgradeProgress preUpgradeProgress = (StagePreUpgradeProgress) progress.
                    getStageProgress(Stage.PREUPGRADE.name());
            if (preUpgradeProgress != null) {
                preUpgradeProgress.update(status, message);
            }
        } else {
            logger.warn(lang.entxt("PROGRESS_IS_NULL"), lang.txt("PROGRESS_IS_NULL"));
        }
    }
    
    /**
     * Updates status
     * @param dbName Database name
     * @param moduleName Module name
     * @param statusCode Status code
     * @param failureCause Cause of the failure
     * @param failureSolution Solution for the failure
     * @param failureType Type of failure
     * @param filesLocations Files locations
     */
    private void updateStatus(String dbName, String moduleName, int statusCode,
        String failureCause, String failureSolution, String failureType,
        String filesLocations, boolean isExecutionError, String errorMsg) {
        // A failure to write the status is only logged as a warning, so it never replaces the
        // error being raised or stops the stage.
        try {
            ManageStatus.getInstance().writeJsonStatus(dbName, moduleName,
                statusCode, failureCause, failureSolution, failureType,
                filesLocations, isExecutionError, errorMsg);
        } catch (UpgException e) {
            String msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
            String msgLoc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
            logger.warn(msgeng, e, msgLoc);
        }
    }
}
