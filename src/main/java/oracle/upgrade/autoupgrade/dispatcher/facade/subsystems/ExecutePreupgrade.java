/*
 * Runs the pre-upgrade stage by creating AutoUpgPreActions through its factory for this job and
 * calling runPreActions. It makes no stage tracking updates and catches nothing, so any
 * AutoUpgException goes straight to the caller.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.preupgrade.AutoUpgPreActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * PREUPGRADE subsystem
 *
 */
public class ExecutePreupgrade extends BackBone implements IExecFacade {

    private final UpgLogger logger;
    private final UpgradeConfig uc;

    public ExecutePreupgrade(int jobId, UpgradeConfig uc, UpgLogger logger) {
        this.setJobId(jobId);
        this.logger = logger;
        this.uc = uc;
    }

    @Override
    public void executeStage() throws AutoUpgException {

        // Uses the job id set in the constructor through setJobId.
        AutoUpgPreActions preActions = AutoUpgPreActions.newInstance(uc, logger, this.getJob().getJobId());
        preActions.runPreActions();

    }
}
