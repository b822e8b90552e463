/*
 * Runs the post-upgrade actions for one job and then the optional after-action script. Output goes
 * to a postupgrade.log in the job's POSTUPGRADE_DIR, whose logger shares the job logger's local
 * and incident loggers. The job logger records START and END. The stage logger is stopped in a
 * finally block, so it is closed even when a step throws.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class AutoUpgPostActions extends BackBone {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger jobLogger;
    private final UpgLogger logger;
    private final int jobId;

    public AutoUpgPostActions(UpgradeConfig uc, UpgLogger jobLogger, final int jobId) {
        this.jobId = jobId;
        // The job id is kept locally for PostActions and also passed to BackBone.
        setJobId(jobId);
        this.uc = uc;
        this.jobLogger = jobLogger;
        this.logger = new UpgLoggerBuilder(uc.path(Directories.POSTUPGRADE_DIR.name())).newAppender("postupgrade.log")
                .shareLocalLoggers(jobLogger)
                .shareIncidentLoggers(this.jobLogger)
                .create();
    }

    public void runPostActions() throws AutoUpgException {
        try {
            jobLogger.info(lang.entxt("START"));
            PostActions postActions = new PostActions(uc, logger, jobId);
            logger.info(lang.entxt("EXECUTING_POSTUPGRADE"));
            int returnCode = postActions.runPostActions();
            // A nonzero return code raises ERROR1500, and the after-action step is skipped.
            if (returnCode != 0) {
                updateMessage(lang.entxt("POSTACTIONS_FAIL"));
                logger.error(lang.entxt("RETURN_ERROR"), lang.entxt("RETURN_ERROR"));
                jobLogger.error(lang.entxt("RETURN_ERROR"), lang.entxt("RETURN_ERROR"));
                throw new AutoUpgException(Constants.ERROR1500);
            }
            // With no after action defined, only PAM_M1 is logged.
            if (uc.getAfterAction().isUndefined()) {
                logger.infoBoth("PAM_M1");
            } else {
                logger.infoBoth("PAM_M2", uc.getAfterAction().getScript(), uc.getAfterAction().isCritical());
                try {
                    ActionsExecutor.runAfterAction(uc, logger);
                } catch (IllegalStateException e) {
                    // Only an IllegalStateException from the after action is turned into
                    // ERROR1511; other exceptions propagate unchanged.
                    throw new AutoUpgException(Constants.ERROR1511);
                } finally {
                    // The AFTER_ACTION_CALLED context entry is added in finally, so it is recorded
                    // once the after action has been attempted, even if it failed.
                    addJobContext(RollBackList.AFTER_ACTION_CALLED.name(), "nice");
                }
            }
        } finally {
            jobLogger.info(lang.entxt("END"));
            logger.stopStageLogger();
        }
    }

}
