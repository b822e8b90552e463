package oracle.upgrade.autoupgrade.jobManager;

import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The database side of the monitoring of one job: on each pass of MonAssistant it logs the state
 * of the instance that the job's current stage works on, and warns once while that instance is
 * down. It never throws, since it runs in the monitor's timer.
 */
public class DBMonitor {

    private final Language lang = Language.getInstance();
    private final Job job;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private boolean downReported;

    public DBMonitor(Job job, UpgradeConfig uc, DeployMode mode, UpgLogger logger) {
        this.job = job;
        this.uc = uc;
        this.logger = logger;
    }

    public void runDBMonitors() {
        try {
            DBStatus status = Database.useSmartDB(logger, uc, job.getStage()).getDbStatus();
            logger.info(lang.entxt("JM_DB_STATUS", job.getJobId(), uc.getSID(), job.getStageName(), status));
            if (status == DBStatus.DOWN && !downReported) {
                logger.warn(lang.entxt("JM_DB_DOWN", job.getJobId(), uc.getSID(), job.getStageName()),
                        lang.txt("JM_DB_DOWN", job.getJobId(), uc.getSID(), job.getStageName()));
            }
            downReported = status == DBStatus.DOWN;
        } catch (RuntimeException e) {
            logger.warn(lang.entxt("JM_CHECK_FAILED", e.getMessage()), e);
        }
    }
}
