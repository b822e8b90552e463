/*
 * Runs the post-fixups-mode sequence for one job: postchecks, then postfixups, each only if the
 * inherited linkedHashMap marks it NOT_STARTED after cleanLinkedHashMap. Both stages go through
 * apply, with updateStage called first. A thrown AutoUpgException skips the remaining stage and
 * the final messages.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class PostFixupsModeHelper extends AbstractHelper {

    public PostFixupsModeHelper(UpgradeConfig uc,
                                int jobId,
                                UpgLogger logger,
                                Queue<String> queue,
                                ExecutionWrapper wrapper) {
        super(jobId, logger, uc, queue, wrapper);
    }

    public void executePostFixups() throws AutoUpgException {
        cleanLinkedHashMap();
        // Reused for both stages, and each branch assigns its own lambda before apply.
        ExecHelper<Stage> execHelper = null;
        if (linkedHashMap.get(Stage.POSTCHECKS) == StageStatus.NOT_STARTED) {
            execHelper = (st) -> wrapper.executeDbChecks(st);
            updateStage(Stage.POSTCHECKS);
            apply(Stage.POSTCHECKS, execHelper);
        }

        if (linkedHashMap.get(Stage.POSTFIXUPS) == StageStatus.NOT_STARTED) {
            execHelper = (st) -> wrapper.executeFixups(st);
            updateStage(Stage.POSTFIXUPS);
            apply(Stage.POSTFIXUPS, execHelper);
        }

        logger.info(lang.entxt("DISPATCHER_FINISHED", uc.getSID()));
        // Reports completion using the job's stage name as it stands after the last stage ran.
        updateMessage(lang.entxt("FINISH_JOB", getJob().getStageName()));
    }
}
