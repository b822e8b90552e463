/*
 * Runs the drain stage. executeStage builds a fresh AutoUpgDrainActions for this job, marks
 * Stage.DRAIN running, runs the drain actions and marks the stage finished, logging and rethrowing
 * any AutoUpgException. That same drain actions object then serves reinstateWindowsServices,
 * deleteUpgService and stopNow, so those calls need executeStage to have run first.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.drain.AutoUpgDrainActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * DRAIN subsystem
 *
 */
public class ExecuteDrain extends BackBone implements IExecFacade, Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Stays null until executeStage creates it. stopNow checks for null, while
     * reinstateWindowsServices and deleteUpgService use it directly.
     */
    private AutoUpgDrainActions drainActions = null;

    public ExecuteDrain(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        // A new instance is made on each call, so running executeStage again replaces the one the
        // other methods use.
        drainActions = new AutoUpgDrainActions(uc, logger, getJob().getJobId());
        try {

            // run Drains
            updateAllFields(Stage.DRAIN, Operation.EXECUTING, Status.RUNNING, uc.getSID());
            logger.info(lang.entxt("STARTIMG_DRAIN"));
            drainActions.runDrainActions();
            // Only reached when runDrainActions returns normally; on an AutoUpgException the
            // FINISHED update is skipped.
            updateAllFields(Stage.DRAIN, Operation.EXECUTING, Status.FINISHED, uc.getSID());
        } catch (AutoUpgException e) {
            logger.error(lang.entxt("FINISH_DRAIN_ERROR", e.toString()), e, lang.txt("FINISH_DRAIN_ERROR", e.toString()));
            throw e;
        }
        logger.info(lang.entxt("FINISH_DRAIN_SUCCESSFULLY"));
    }

    public void reinstateWindowsServices() throws AutoUpgException {
        drainActions.windowsWorkReinstate();
    }

    public void deleteUpgService() throws AutoUpgException {
        drainActions.deleteUpgService();
    }

    @Override
	public void stopNow() {
    	// A stop that comes before executeStage has nothing to stop and returns quietly.
    	if (drainActions ==null) return;
    	drainActions.stopNow();
	}
}
