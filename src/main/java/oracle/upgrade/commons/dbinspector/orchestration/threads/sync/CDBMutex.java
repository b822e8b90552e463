package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.Map;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The semaphores of a CDB: the root and each PDB of the stage.
 */
public class CDBMutex implements IMutexMaker {

    @Override
    public void prepareMutexes(Map<String, Semaphore> mutexes, UpgradeConfig uc, Stage stage) {
        mutexes.put(UpgradeConfig.ROOT, new Semaphore(PERMITS, true));
        for (String pdb : uc.getPdbNamesList(stage)) {
            mutexes.put(pdb, new Semaphore(PERMITS, true));
        }
    }
}
