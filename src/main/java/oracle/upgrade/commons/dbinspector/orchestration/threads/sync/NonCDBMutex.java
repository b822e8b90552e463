package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.Map;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The one semaphore of a non-CDB, keyed by its SID.
 */
public class NonCDBMutex implements IMutexMaker {

    @Override
    public void prepareMutexes(Map<String, Semaphore> mutexes, UpgradeConfig uc, Stage stage) {
        mutexes.put(uc.getSID(), new Semaphore(PERMITS, true));
    }
}
