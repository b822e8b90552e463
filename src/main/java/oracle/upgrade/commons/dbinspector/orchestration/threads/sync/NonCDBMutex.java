package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.Map;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The one semaphore of a non-CDB, keyed by its container at the stage.
 */
public class NonCDBMutex implements IMutexMaker {

    @Override
    public void prepareMutexes(Map<String, Semaphore> mutexes, UpgradeConfig uc, Stage stage) {
        mutexes.put(uc.getNonCdbContainer(stage), new Semaphore(PERMITS, true));
    }
}
