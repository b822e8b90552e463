package oracle.upgrade.autoupgrade.jobManager;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Helpers of the job manager.
 */
public final class JmUtils {

    private JmUtils() {
    }

    /**
     * Fills an entry's path map for a job: the job folder {@code <log_dir>/<jobId>} with one
     * folder per stage below it, {@code <log_dir>/temp}, and the status folder that all entries
     * share under the global log folder.
     */
    public static void addPaths(UpgradeConfig uc, int jobId, Settings settings) {
        String jobDir = uc.getLogDir() + Constants.FILE_SEP + jobId;
        for (Directories dir : Directories.values()) {
            String name = dir.name().replace("_DIR", "").replace("_", "").toLowerCase();
            uc.getPathMaps().put(dir.name(), jobDir + Constants.FILE_SEP + name);
        }
        uc.getPathMaps().put(Directories.JOB_DIRECTORY.name(), jobDir);
        uc.getPathMaps().put(Directories.TEMP_DIR.name(), uc.getLogDir() + Constants.FILE_SEP + "temp");
        uc.getPathMaps().put(Directories.STATUS_DIR.name(), settings.getLogDir() + Constants.FILE_SEP + "status");
    }
}
