package oracle.upgrade.autoupgrade.jobManager;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.aloop.MonAssistant;
import oracle.upgrade.autoupgrade.jobManager.aloop.TimerEvent;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.reports.HtmlReporter;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.ErrorControl;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Watches the jobs of the run: every job change is logged through the job's MonitorState,
 * updates the dashboard and the saved state, and a failure is reported once on the console.
 * It schedules MonAssistant and tells the command processor when the run is over.
 */
public final class JobsMonitor {

    private static final JobsMonitor instance = new JobsMonitor();

    private final Language lang = Language.getInstance();
    private final Map<String, MonitorState> states = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> seen = new ConcurrentHashMap<>();
    private Settings settings;
    private UpgLogger logger;
    private HtmlReporter dashboard;
    private BlockingQueue<String> cmdQueue;
    private String exitCommand;
    private boolean exitQueued;

    private JobsMonitor() {
    }

    public static JobsMonitor getInstance() {
        return instance;
    }

    /** Done: at the job's final stage, STOPPED and FINISHED. */
    public static boolean checkForSuccessfulJob(Job job) {
        return job.getStage() == JobsReporter.calculateFinalStage(job.getDbname())
                && job.getOperation() == Operation.STOPPED && job.getStatus() == Status.FINISHED;
    }

    /**
     * Starts watching the jobs that the start-up flow made: a job check every second and
     * MonAssistant, both on the run's scheduler; the end of the run goes to the command queue.
     */
    public synchronized void start(ScheduledExecutorService scheduler, BlockingQueue<String> cmdQueue, String exitCommand) {
        settings = Settings.getInstance();
        logger = settings.getLogger();
        states.clear();
        seen.clear();
        exitQueued = false;
        String statusDir = settings.getUpgradeConfigEntries().get(0).path(Directories.STATUS_DIR.name());
        dashboard = statusDir == null ? null : new HtmlReporter(statusDir + Constants.FILE_SEP + "dashboard.html", logger);
        // A failure loaded from the saved state was reported by the run it happened in.
        AutoUpgMain.jobsTable.values().stream().filter(job -> job.getStatus() == Status.ERROR)
                .forEach(job -> state(job).setErrorReported());
        checkJobs();
        this.cmdQueue = cmdQueue;
        this.exitCommand = exitCommand;
        scheduler.scheduleWithFixedDelay(this::checkJobs, 1, 1, TimeUnit.SECONDS);
        TimerEvent assistant = new MonAssistant(settings, states);
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                assistant.run();
            } catch (RuntimeException e) {
                logger.warn(e.getMessage(), e);
            }
        }, assistant.initialDelay(), assistant.timer(), TimeUnit.SECONDS);
        if (!settings.isSystemRestore()) {
            shutdownCheck();
        }
    }

    /** Takes in the job changes since the last call. */
    public synchronized void checkJobs() {
        try {
            boolean changed = false;
            for (Job job : AutoUpgMain.jobsTable.values()) {
                MonitorState state = state(job);
                Integer hash = job.hashCode();
                if (!hash.equals(seen.put(job.getJobId(), hash))) {
                    state.update(job);
                    changed = true;
                }
                if (job.getStatus() == Status.ERROR && !state.isErrorReported()) {
                    state.setErrorReported();
                    reportError(job, state.getUpgradeConfig());
                }
            }
            if (changed) {
                if (dashboard != null) {
                    dashboard.updateReport();
                }
                JobManagerUtils.saveSettings();
            }
        } catch (Exception e) {
            logger.warn(lang.entxt("JM_CHECK_FAILED", e.getMessage()), e);
        }
    }

    private MonitorState state(Job job) {
        return states.computeIfAbsent(job.getDbname(), sid -> new MonitorState(settings.findUpgradeConfigFromSID(sid), logger));
    }

    private void reportError(Job job, UpgradeConfig uc) {
        String text = ErrorControl.printError(job.getMessage(), logger, uc.path(Directories.JOB_DIRECTORY.name()), job)
                .getMessage();
        logger.error(lang.entxt("JM_JOB_FAILED", job.getJobId(), job.getDbname(), job.getStageName(), text));
        StdUtil.errPrintln(lang.txt("JM_JOB_FAILED", job.getJobId(), job.getDbname(), job.getStageName(), text));
    }

    /**
     * Ends the run once no job is being restored and, unless the run only restores, none is
     * pending. A job at GRPRESTORE is not run again, so it is not waited for.
     */
    public synchronized void shutdownCheck() {
        if (cmdQueue == null || exitQueued) {
            return;
        }
        checkJobs();
        boolean pending = JobsReporter.getPendingJobs().stream().anyMatch(j -> j.getStage() != Stage.GRPRESTORE);
        if (JobsReporter.getJobsBeingRestore().isEmpty() && (settings.isSystemRestore() || !pending)) {
            exitQueued = true;
            cmdQueue.add(exitCommand);
        }
    }
}
