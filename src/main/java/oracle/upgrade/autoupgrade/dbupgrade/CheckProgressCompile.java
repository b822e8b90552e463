package oracle.upgrade.autoupgrade.dbupgrade;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Run every minute while a container recompiles: shows how many of its objects are still invalid
 * as the job message. It never throws, because an exception would cancel the schedule.
 */
public final class CheckProgressCompile extends BackBone implements Runnable {
    private final Language lang = Language.getInstance();
    private final ExecuteSql sql;
    private final String containerName;
    private final UpgLogger logger;

    /** @param containerName the container, or null for a non-CDB */
    public CheckProgressCompile(int jobId, ExecuteSql sql, String containerName, UpgLogger logger) {
        setJobId(jobId);
        this.sql = sql;
        this.containerName = containerName;
        this.logger = logger;
    }

    @Override
    public void run() {
        try {
            String count = sql.simpleQueryNoError(containerName, "select count(*) from sys.dba_objects where status = 'INVALID';");
            if (count != null) {
                String con = containerName == null ? getJob().getDbname() : containerName;
                logger.info(lang.entxt("COMPILE_PROGRESS", con, count));
                updateMessage(lang.txt("COMPILE_PROGRESS", con, count));
            }
        } catch (RuntimeException e) {
            logger.warn(lang.entxt("COMPILE_PROGRESS", containerName, e.getMessage()));
        }
    }
}
