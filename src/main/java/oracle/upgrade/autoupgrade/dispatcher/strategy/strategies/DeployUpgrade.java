/*
 * Sets up an upgrade job whose queue runs DBUPGRADE, POSTCHECKS, POSTFIXUPS and SYSUPDATES, with
 * NONCDBTOPDB added for noncdb2pdb. The queue is handed, with an ExecutionWrapper, to
 * UpgradeModeHelper. exec runs the helper's deploy-upgrade and killJob forwards to its killStage.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.Arrays;
import java.util.LinkedList;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.UpgradeModeHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DeployUpgrade extends BackBone implements IExecuteTask {

    private final UpgradeModeHelper dpe;

    public DeployUpgrade(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgChecks auto, AutoUpgrade autoUpgrade) {
        this.setJobId(jobId);

        // Declared as a LinkedList rather than a Queue so that the index-based add below is
        // available.
        LinkedList<String> queue = new LinkedList<>(Arrays.asList(Stage.DBUPGRADE.toString(), Stage.POSTCHECKS.toString(), Stage.POSTFIXUPS.toString(), Stage.SYSUPDATES.toString()));
        // Index 3 is SYSUPDATES's slot, so inserting there shifts it right, giving DBUPGRADE,
        // POSTCHECKS, POSTFIXUPS, NONCDBTOPDB, SYSUPDATES. Every other option, noncdb20 included,
        // keeps the four-stage queue.
        if (uc.getWorkOption() == WorkOption.noncdb2pdb) {
            // For noncdb2pdb NONCDBTOPDB goes before SYSUPDATES, the order the helper runs them in.
            queue.add(3, Stage.NONCDBTOPDB.toString());
        }

        // The wrapper shares the config, logger and job id that the helper receives.
        ExecutionWrapper wrapper = new ExecutionWrapper(uc, logger, jobId, auto, autoUpgrade);
        this.dpe = new UpgradeModeHelper(uc, jobId, logger, queue, wrapper);

    }

    @Override
    public void exec() throws AutoUpgException {
        this.dpe.executeDeployUpgrade();
    }

    /**
     * Kills the job individually
     */
    public void killJob() throws AutoUpgException {
        this.dpe.killStage();
    }
}
