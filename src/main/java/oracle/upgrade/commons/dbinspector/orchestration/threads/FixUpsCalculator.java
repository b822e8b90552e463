/*
 * Works out how many threads to use for running fixups: one per CPU core, capped at the fixup
 * count, then lowered to fit the database's free processes.
 */
package oracle.upgrade.commons.dbinspector.orchestration.threads;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class FixUpsCalculator extends ThreadCalculator {


    /**
     * Defaults to 1, so if setAllFixUps is never called, getThreadCount asks for at most one
     * thread.
     */
    private int allFixUps = 1 ;

    public FixUpsCalculator(UpgradeConfig uc, UpgLogger logger, SteadyData steadyData) {
        super(uc,logger,steadyData);
    }

    @Override
    public int getThreadCount() {
        int THREADS = 1;
        int threadCount = Constants.CPU_CORES* THREADS;
        if (threadCount >= allFixUps ){
            threadCount = allFixUps;
        }
        return calParaThreadNumber(threadCount);
    }

    public void setAllFixUps(int allFixUps) {
        this.allFixUps = allFixUps;
    }
}
