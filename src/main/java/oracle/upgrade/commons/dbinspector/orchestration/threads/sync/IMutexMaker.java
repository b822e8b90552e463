package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.Map;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Makes one semaphore per container, so that fixups in a container can run shared or exclusive.
 */
public interface IMutexMaker {

    /** Permits of each semaphore; an exclusive fixup takes them all. */
    int PERMITS = 64;

    void prepareMutexes(Map<String, Semaphore> mutexes, UpgradeConfig uc, Stage stage);
}
