/*
 * Acts as a periodic timer task that watches job progress. The constructor builds one DBMonitor
 * per job that exists at that moment, keyed by job id. Each run refreshes the countdown message of
 * scheduled jobs whose start lies ahead, then, for each running and monitored job, checks for a
 * hang and runs its DBMonitor. A hung job is reported to stderr and the log, then marked in the
 * shared MonitorState map keyed by database name. It is not reported again until that state's
 * hanging flag is reset.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.DBMonitor;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.jobManager.MonitorState;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Status;

public class MonAssistant extends TimerEvent {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final Map<Integer, DBMonitor> dbMonitors = new HashMap<>();
    /**
     * Number of minutes since a job's last update after which it counts as hung; it is read from
     * the heartbeat-retries parameter and compared directly with minutes.
     */
    private final int jobTimeoutThreshold;
    /**
     * Six times the heartbeat sleep parameter; timer() returns it as the interval between runs.
     */
    private final int timer;
    private final Map<String, MonitorState> dbMonitorState;
    private final Settings settings;

    public MonAssistant(Settings settings,
                        Map<String, MonitorState> dbMonitorState) {
        this.logger = settings.getLogger();
        this.dbMonitorState = dbMonitorState;
        this.settings = settings;
        this.jobTimeoutThreshold = settings.sysIntParam(SysParameter.HEARTBEAT_HEARTBEAT_RETRIES);
        this.timer = settings.sysIntParam(SysParameter.HEARTBEAT_HEARTBEAT_SLEEP) * 6;
        logger.info(lang.entxt("START"));
        // Jobs added to the table after construction get no DBMonitor, and run() skips the monitor
        // call for them.
        for (Job job: JobsReporter.getAllJobs()) {
            dbMonitors.put(job.getJobId(), new DBMonitor(job,
                    settings.findUpgradeConfigFromSID(job.getDbname()),
                    settings.getDepMode(),
                    logger));
        }
    }

    @Override
    public int timer() {
        return timer;
    }

    @Override
    public int initialDelay() {
        return 60;
    }

    @Override
    public void run() {
        List<Job> scheduledJobs = JobsReporter.getScheduledJobs();
        for (Job job: scheduledJobs) {
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime startTime = job.getStartTime();
            // Only future start times get a message, and the minutes are truncated: a start 90.5
            // minutes ahead shows 90.
            if (startTime.compareTo(now) > 0 && job.getStatus() != Status.ABORTED) {
                job.setMessage(lang.entxt("JS_39", now.until(startTime, ChronoUnit.MINUTES)));
            }
        }

        List<Job> runningJobs = JobsReporter.getRunningJobs();
        for (Job job: runningJobs) {
            logger.info(lang.entxt("JM_START", job.getJobId(), job.getDbname()));
            if (!job.isMonitored()) {
                logger.info(lang.entxt("JM_SKIP", job.getJobId(), job.getDbname()));
                continue;
            }
            // The hang check runs before, and independently of, the DBMonitor.
            checkForHungJob(job);
            DBMonitor monitor;
            if ((monitor = dbMonitors.get(job.getJobId())) != null) {
                monitor.runDBMonitors();
            }
        }
    }

    private void checkForHungJob(Job job) {
        LocalDateTime lastUpdate = job.getLastUpdate();
        LocalDateTime cTime = LocalDateTime.now();
        // Counts whole minutes, truncated: an update 4 min 59 s ago counts as 4, so with a
        // threshold of 5 the job is not hung yet.
        long minutesPassed = lastUpdate.until(cTime, ChronoUnit.MINUTES);
        logger.info(lang.entxt("JM_JOB_INSPECTION", job.getJobId(),
                job.getDbname(), cTime, lastUpdate, minutesPassed));
        if (minutesPassed >= jobTimeoutThreshold) {
            reportHungJob(job, minutesPassed);
        }
    }

    private void reportHungJob(Job job, long minutesPassed) {
        // Once the database is flagged as hanging, repeat detections stay silent; dbMonitorState
        // is expected to hold an entry for every monitored database name.
        if (dbMonitorState.get(job.getDbname()).isHanging()) {
            return;
        }
        logger.info(lang.entxt("JM_HUNGJOB", job.getDbname()));
        UpgradeConfig uc = Objects.requireNonNull(settings.findUpgradeConfigFromSID(job.getDbname()));
        // The same report, with the job directory path and the elapsed minutes, goes to stderr for
        // the console and to the log at warn level.
        System.err.print(lang.txt("JM_HUNGJOB_REPORT", job.getJobId(),
                job.getDbname(),
                job.getStageName(),
                job.getOperationName(),
                job.getStatusName(),
                job.getMessage(),
                uc.path(Directories.JOB_DIRECTORY.name()),
                minutesPassed));
        logger.warn(lang.txt("JM_HUNGJOB_REPORT", job.getJobId(),
                job.getDbname(),
                job.getStageName(),
                job.getOperationName(),
                job.getStatusName(),
                job.getMessage(),
                uc.path(Directories.JOB_DIRECTORY.name()),
                minutesPassed));
        dbMonitorState.get(job.getDbname()).setHanging();
    }

}
