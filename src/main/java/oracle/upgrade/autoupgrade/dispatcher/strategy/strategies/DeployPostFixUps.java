/*
 * Sets up a post-fixups job with a fixed queue of POSTCHECKS followed by POSTFIXUPS, whatever the
 * work option, and hands it with an ExecutionWrapper to PostFixupsModeHelper. exec runs the
 * helper's post-fixups and killJob forwards to its killStage, both on the helper built once in the
 * constructor.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.PostFixupsModeHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DeployPostFixUps extends BackBone implements IExecuteTask {

    private final PostFixupsModeHelper dpe;

    public DeployPostFixUps(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgChecks auto,
                            AutoUpgrade autoUpgrade) {
        this.setJobId(jobId);
        // POSTCHECKS is the head of the queue, so it comes before POSTFIXUPS.
        Queue<String> queue = new LinkedList<>(Arrays.asList(Stage.POSTCHECKS.toString(),
                Stage.POSTFIXUPS.toString()));
        ExecutionWrapper wrapper = new ExecutionWrapper(uc, logger, jobId, auto, autoUpgrade);
        this.dpe = new PostFixupsModeHelper(uc, jobId, logger, queue, wrapper);
    }

    @Override
    public void exec() throws AutoUpgException {
        this.dpe.executePostFixups();
    }

    /**
     * Delegates to the same helper instance that exec runs.
     */
    public void killJob() throws AutoUpgException {
        this.dpe.killStage();
    }
}
