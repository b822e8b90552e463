/*
 * Sets up a fixups job. The constructor chooses a stage queue from the work option and passes it,
 * with an ExecutionWrapper, to FixupsModeHelper. exec runs the helper's fixups and killJob
 * forwards to its killStage, both on the helper built here.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.FixupsModeHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DeployFixUps extends BackBone implements IExecuteTask {

    private final FixupsModeHelper dpe;

    public DeployFixUps(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgChecks auto,
                        AutoUpgrade autoUpgrade) {
        this.setJobId(jobId);
        Queue<String> queue;
        // sameverpdb gets an empty queue; this is the same option for which the deploy flow drops
        // PRECHECKS and PREFIXUPS. Every other option queues PRECHECKS then PREFIXUPS.
        if (uc.getWorkOption() == WorkOption.sameverpdb) {
            queue = new LinkedList<>();
        } else {
            // PRECHECKS sits at the head of the queue, ahead of PREFIXUPS.
            queue = new LinkedList<>(Arrays.asList(Stage.PRECHECKS.toString(),
                    Stage.PREFIXUPS.toString()));
        }
        // The wrapper shares the config, logger and job id passed to the helper.
        ExecutionWrapper wrapper = new ExecutionWrapper(uc, logger, jobId, auto, autoUpgrade);
        this.dpe = new FixupsModeHelper(uc, jobId, logger, queue, wrapper);
    }

    @Override
    public void exec() throws AutoUpgException {
        this.dpe.executeFixups();
    }

    /**
     * Kills the job individually
     */
    public void killJob() throws AutoUpgException {
        this.dpe.killStage();
    }
}
