/*
 * Base class for the thread-count calculators. Each subclass picks the count it wants in
 * getThreadCount and passes it to calParaThreadNumber. That method lowers the count to what the
 * database can still take. It reads the processes parameter of the root container for a CDB, or of
 * the instance SID otherwise, and subtracts the processes already in use.
 */
package oracle.upgrade.commons.dbinspector.orchestration.threads;

import java.util.Map;

import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public abstract class ThreadCalculator {


    private final Language lang = Language.getInstance();

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final SteadyData steadyData;

    ThreadCalculator(UpgradeConfig uc, UpgLogger logger, SteadyData steadyData) {
        this.uc = uc;
        this.logger = logger;
        this.steadyData = steadyData;
    }

    public abstract int getThreadCount();

    int calParaThreadNumber(int threadNumber){
        Map<String, Parameter> myParameters;
        if (uc.isCdb()){
            myParameters = steadyData.getMyParameters(UpgradeConfig.ROOT);
        } else {
            myParameters = steadyData.getMyParameters(uc.getSID());
        }
        // This parse sits outside the try, so a missing or non-numeric processes value throws to
        // the caller and is not handled here.
        int parameterProcesses = Integer.parseInt(myParameters.get("processes").getValue());
        int processes;
        int bufferSize;
        try {

            int currentProcesses = steadyData.getProcessNumber();
            processes = parameterProcesses - currentProcesses;
            // Keep some free processes aside for the database itself
            bufferSize = processes > 10 ? 5 : 3;
        } catch (Exception e) {
            // If the current process count cannot be read, the wanted count is logged and returned
            // unchanged.
            logger.info(lang.entxt("DBUI_CAL_PARA_1"));
            logger.info(lang.entxt("DBUI_CAL_PARA_2",threadNumber));
            return threadNumber;
        }

        // Example: processes is 150 with 140 in use, leaving 10 free. The buffer is 3, so 7 are
        // usable, and a wanted 16 becomes 7. The result is never less than 1.
        if (processes - bufferSize < threadNumber) {
                int count = processes - bufferSize;
                int finalCount = count > 1 ? count : 1;
                logger.info(lang.entxt("DBUI_CAL_PARA_2", finalCount));
                return finalCount;
            }
        logger.info(lang.entxt("DBUI_CAL_PARA_2",threadNumber));
        return threadNumber;
    }
}
