/*
 * Runs the post-upgrade stage. Each call builds a new AutoUpgPostActions for the job, marks
 * Stage.POSTUPGRADE running, lets runPostActions do the work and marks the stage finished. An
 * AutoUpgException is logged with its text and rethrown unchanged.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.postupgrade.AutoUpgPostActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * POSTUPGRADE subsystem
 *
 */
public class ExecutePostUpgrade extends BackBone implements IExecFacade {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public ExecutePostUpgrade(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        // Built before the try, so a failure in its constructor skips both the RUNNING update and
        // the error log below.
        AutoUpgPostActions postActions = new AutoUpgPostActions(uc, logger, this.getJob().getJobId());
        try {

            // run Post Actions
            updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.RUNNING, uc.getSID());
            logger.info(lang.entxt("STARTING_POSTUPGRADE"));

            postActions.runPostActions();
            // Reached only if runPostActions returns normally.
            updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED, uc.getSID());
        } catch (AutoUpgException e) {
            logger.error(lang.entxt("FINISH_POSTUPGRADE_ERROR", e.toString()), e);
            throw e;
        }

        logger.info(lang.entxt("FINISH_POSTUPGRADE_SUCCESSFULLY"));
    }
}
