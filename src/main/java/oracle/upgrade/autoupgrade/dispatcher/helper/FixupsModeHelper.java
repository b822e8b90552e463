/*
 * Runs the fixups-mode stage sequence for one job: preupgrade, then prechecks, then prefixups.
 * Each stage runs only if its entry in the inherited linkedHashMap reads NOT_STARTED after
 * cleanLinkedHashMap. For each stage, updateStage is called before apply or apply2 hands over the
 * wrapper call. Any AutoUpgException ends the sequence and propagates to the caller.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class FixupsModeHelper extends AbstractHelper {

    public FixupsModeHelper(UpgradeConfig uc,
                            int jobId,
                            UpgLogger logger,
                            Queue<String> queue,
                            ExecutionWrapper wrapper) {
        super(jobId, logger, uc, queue, wrapper);
    }

    public void executeFixups() throws AutoUpgException {
        cleanLinkedHashMap();
        if (linkedHashMap.get(Stage.PREUPGRADE) == StageStatus.NOT_STARTED) {
            // Preupgrade uses ExecHelper2 because executePreupgrade takes no stage argument,
            // unlike the two later stages.
            ExecHelper2 execHelper2 = () -> wrapper.executePreupgrade();
            updateStage(Stage.PREUPGRADE);
            apply2(Stage.PREUPGRADE, execHelper2);
        }
        if (linkedHashMap.get(Stage.PRECHECKS) == StageStatus.NOT_STARTED) {
            ExecHelper<Stage> execHelper = (s) -> wrapper.executeDbChecks(s);
            updateStage(Stage.PRECHECKS);
            apply(Stage.PRECHECKS, execHelper);
        }
        if (linkedHashMap.get(Stage.PREFIXUPS) == StageStatus.NOT_STARTED) {
            ExecHelper<Stage> execHelper = (st) -> wrapper.executeFixups(st);
            updateStage(Stage.PREFIXUPS);
            apply(Stage.PREFIXUPS, execHelper);
        }
        logger.info(lang.entxt("DISPATCHER_FINISHED", uc.getSID()));
    }
}
