/*
 * Static helpers that each build a DispatcherHelper from the same database, config, logger and job
 * id, then pass it to one DispatcherHelperEngine service operation.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Dispatcher Utility.
 *
 */
public class DispUtils {
    /**
     * The private constructor blocks instances; every member is static.
     */
    private DispUtils() {}

    /**
     * Delete a windows service.
     *
     * @throws AutoUpgException
     */
    public static void deleteWindowsService(Database database, UpgradeConfig uc, UpgLogger logger, int jobId) throws AutoUpgException {
        DispatcherHelperEngine.deleteService(new DispatcherHelper.DispatcherHelperBuilder()
                .db(database)
                .uc(uc)
                .logger(logger)
                .job(jobId)
                .build());
    }

    /**
     * Create a windows service.
     *
     * @throws AutoUpgException
     */
    static void createWindowsService(Database database, UpgradeConfig uc, UpgLogger logger, int jobId) throws AutoUpgException {
        DispatcherHelperEngine.createServiceUpgradeMode(new DispatcherHelper.DispatcherHelperBuilder()
                .db(database)
                .uc(uc)
                .logger(logger)
                .job(jobId)
                .build());
    }

    /**
     * Unlike deleteWindowsService, this method and the create and stop helpers are
     * package-private. DeployModeHelper calls this one when it resumes a Windows job recorded
     * before DRAIN.
     */
    static void startWindowsService(Database database, UpgradeConfig uc, UpgLogger logger, int jobId) throws AutoUpgException {
        DispatcherHelperEngine.startServiceSource(new DispatcherHelper.DispatcherHelperBuilder()
                .db(database)
                .uc(uc)
                .logger(logger)
                .job(jobId)
                .build());
    }

    /**
     * AbstractHelper.windowsPreviousWork calls this before createWindowsService, so the service is
     * stopped before it is created again.
     */
    static void stopWindowsService(Database database, UpgradeConfig uc, UpgLogger logger, int jobId)
            throws AutoUpgException {
        DispatcherHelperEngine.stopServiceSourceUpgMode(new DispatcherHelper.DispatcherHelperBuilder()
                .db(database)
                .uc(uc)
                .logger(logger)
                .job(jobId)
                .build());
    }
}
