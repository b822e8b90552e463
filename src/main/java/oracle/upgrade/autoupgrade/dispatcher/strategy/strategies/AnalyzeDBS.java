/*
 * Sets up an analyze-mode job. The constructor records the job id, wraps the config, logger and
 * checks in an ExecutionWrapper, and gives AnalyzeModeHelper a queue holding only the PRECHECKS
 * stage. exec then runs the helper's analysis and killJob forwards to its killStage, so both act
 * on the one helper built here.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.AnalyzeModeHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class AnalyzeDBS extends BackBone implements IExecuteTask {

    private final AnalyzeModeHelper dpe;

    public AnalyzeDBS(UpgradeConfig uc,int jobId, UpgLogger logger, AutoUpgChecks auto) {
        this.setJobId(jobId);
        ExecutionWrapper wrapper = new ExecutionWrapper(uc, logger, jobId, auto);
        // A one-element queue. Copying the singletonList into a LinkedList makes the queue
        // mutable, which the singletonList itself is not.
        Queue<String> queue = new LinkedList<>(Collections.singletonList(Stage.PRECHECKS.toString()));
        this.dpe = new AnalyzeModeHelper(uc, jobId, logger, queue, wrapper);
    }

    @Override
    public void exec() throws AutoUpgException {
        this.dpe.executeAnalyze();
    }

    /**
     * Kills the job individually
     */
    public void killJob() throws AutoUpgException {
        this.dpe.killStage();
    }
}
