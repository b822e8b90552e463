/*
 * Works out how many threads to use for running checks: twice the CPU core count, capped at 32 and
 * at the number of checks, then lowered to fit the database's free processes.
 */
package oracle.upgrade.commons.dbinspector.orchestration.threads;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ChecksCalculator extends ThreadCalculator {


    private int totalChecksToRun;

    public ChecksCalculator(int totalChecksToRun, UpgradeConfig uc, UpgLogger logger, SteadyData steadyData) {
        super(uc,logger,steadyData);
        this.totalChecksToRun = totalChecksToRun;
    }

    @Override
    public int getThreadCount() {
        final int THREADS = 2;
        int threadCount = Constants.CPU_CORES * THREADS;
        if (threadCount > 32) {
            threadCount = 32;
        }
        // For example, 8 cores give 16 threads, but if there are only 5 checks to run, only 5
        // threads are asked for.
        if (threadCount > totalChecksToRun){
            threadCount = totalChecksToRun;
        }
        return calParaThreadNumber(threadCount);
    }
}
