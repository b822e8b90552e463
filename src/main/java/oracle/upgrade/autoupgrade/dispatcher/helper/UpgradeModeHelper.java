/*
 * Runs the upgrade-mode sequence for one job in a fixed order: database upgrade, postchecks,
 * postfixups, non-CDB to PDB conversion, then system updates. Each stage runs only when the
 * inherited linkedHashMap marks it NOT_STARTED after cleanLinkedHashMap. The first three go
 * through the parent's wrapper helper methods, the conversion goes through apply, and system
 * updates call the wrapper directly.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UpgradeModeHelper extends AbstractHelper {

    public UpgradeModeHelper(UpgradeConfig uc,
                             int jobId,
                             UpgLogger logger,
                             Queue<String> queue,
                             ExecutionWrapper wrapper) {
        super(jobId, logger, uc, queue, wrapper);
    }


    public void executeDeployUpgrade() throws AutoUpgException {
        cleanLinkedHashMap();

        // On Windows this preparatory step runs on every call, whatever the stage states.
        if (Constants.IS_WINDOWS) windowsPreviousWork();

        if (linkedHashMap.get(Stage.DBUPGRADE) == StageStatus.NOT_STARTED) {
            wrapperUpgrade();
        }

        if (linkedHashMap.get(Stage.POSTCHECKS) == StageStatus.NOT_STARTED) {
            wrapperPostChecks();
        }

        if (linkedHashMap.get(Stage.POSTFIXUPS) == StageStatus.NOT_STARTED) {
            wrapperPostFixups();
        }

        if (linkedHashMap.get(Stage.NONCDBTOPDB) == StageStatus.NOT_STARTED) {
            updateStage(Stage.NONCDBTOPDB);
            apply(Stage.NONCDBTOPDB, wrapper::executeNonCDBToPDB);
        }

        if (linkedHashMap.get(Stage.SYSUPDATES) == StageStatus.NOT_STARTED) {
            updateStage(Stage.SYSUPDATES);
            // This stage bypasses apply, so the kill check is done here before the wrapper call.
            checkKilled();
            wrapper.executeUpgradeSystemUpdates();
        }

        logger.info(lang.entxt("DISPATCHER_FINISHED", uc.getSID()));
        updateMessage(lang.entxt("FINISH_JOB", getJob().getStageName()));
    }

}
