package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * It's responsible to manage the features related to check the source database
 *
 */
public class AnalyzeModeHelper extends AbstractHelper {

    public AnalyzeModeHelper(UpgradeConfig uc, int jobId, UpgLogger logger, Queue<String> queue, ExecutionWrapper wrapper) {
        super(jobId, logger, uc, queue, wrapper);
    }

    /**
     * Execute in ANALYZE mode refers to the check(s) that's will be execute in normal
     * AutoUpgrade ANALYZE operations.
     *
     * @throws AutoUpgException
     */
    public void executeAnalyze() throws AutoUpgException {
        // Work option sameverpdb runs no checks at all in analyze mode.
        if (uc.getWorkOption() == WorkOption.sameverpdb) {
            logger.info(lang.entxt("DEH_M3"));
            return;
        }
        logger.info(lang.entxt("JOB_Q", linkedHashMap.keySet()));
        updateStage(Stage.PRECHECKS);
        // Called directly, not through apply, so no RUNNING or FINISHED status is recorded and the
        // stage map is unchanged.
        wrapper.executeDbChecks(Stage.PRECHECKS);
    }
}
