/*
 * Runs one command line: a -create_sample_file request writes a sample config or settings file,
 * and any other line is parsed into options that load the Settings and start the job flow. runFlow
 * first clears the static jobsTable, restoreQueue, progress and status, and then starts a console
 * reader thread, the jobs and the jobs monitor on one scheduler. These share one command queue.
 * The main thread takes commands from it until "exit" arrives, either typed by the user or put by
 * the monitor. It then shuts the scheduler down, prints the counts and turns failed or aborted
 * jobs into exit code 1.
 */
package oracle.upgrade.autoupgrade.boot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.jobManager.JobManagerUtils;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsStarter;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreJob;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.autoupgrade.utils.ux.ConfigFileMaker;
import oracle.upgrade.commons.errors.ErrorControl;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * The start of the program: reads the command line and runs what it asks for.
 */
public final class AutoUpgMain {

    private static final Language lang = Language.getInstance();
    /**
     * The lowercase option names runJobs accepts: -debug and -restore are flags, and each of the
     * others consumes the next argument as its value.
     */
    private static final List<String> OPTIONS = Arrays.asList("-config", "-mode", "-settings", "-debug", "-restore",
            "-jobs");
    private static final String BUILD_INFO = "oracle/upgrade/autoupgrade/boot/build.properties";
    /** Ends the command loop: typed by the user, or put by the job monitor when the run is over. */
    private static final String EXIT_COMMAND = "exit";
    /**
     * Must match the whole command, in any letter case: "Abort -job 12" gives group 1 "Abort" and
     * group 2 "12".
     */
    private static final Pattern JOB_COMMAND = Pattern.compile("(?i)(abort|restore)\\s+-job\\s+(\\d+)");

    /** The jobs of the run by id; the dispatchers update them while the monitors read them. */
    public static final Map<Integer, Job> jobsTable = new ConcurrentHashMap<>();
    /** The jobs being restored or restored in this run, by id. */
    public static final Map<Integer, TaskState> restoreQueue = new ConcurrentHashMap<>();

    private AutoUpgMain() {
    }

    public static void main(String[] args) {
        // The code from run becomes the process exit status.
        System.exit(run(args));
    }

    /** Runs one command line and gives the exit code. */
    static int run(String[] args) {
        try {
            // && binds tighter than ||, so a config request allows 2 to 4 arguments and a settings
            // request 2 or 3. Any other -create_sample_file line falls to runJobs, where the
            // unknown option leads to usage.
            if (args.length >= 2 && args[0].equalsIgnoreCase("-create_sample_file")
                    && (args[1].equals("config") && args.length <= 4 || args[1].equals("settings") && args.length <= 3)) {
                // The arguments after the flag are passed on, so the first one is "config" or
                // "settings".
                String path = ConfigFileMaker.createConfigFile(Arrays.copyOfRange(args, 1, args.length), buildInfo());
                StdUtil.println(lang.txt("MAIN_SAMPLE_CREATED", path));
                return 0;
            }
            return runJobs(args);
        } catch (ConfigurationError e) {
            StdUtil.errPrintln(e.getMessage());
            return 1;
        } catch (BootStopRequest e) {
            return 1;
        }
    }

    /**
     * Reads -config F with -mode M or -restore -jobs N[,M], optional -settings S and -debug, and
     * loads the settings and the user config.
     */
    private static int runJobs(String[] args) {
        // Keys are lowercased options; a repeated option keeps its last value.
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String opt = args[i].toLowerCase();
            boolean flag = opt.equals("-debug") || opt.equals("-restore");
            // Rejects an unknown option, or a value option given as the last argument with nothing
            // after it to consume.
            if (!OPTIONS.contains(opt) || !flag && i + 1 == args.length) {
                return usage();
            }
            // ++i skips the consumed value, so "-mode deploy" fills one key.
            opts.put(opt, flag ? "" : args[++i]);
        }
        boolean restore = opts.containsKey("-restore");
        // The -mode value is matched by name in any case. With -restore and no -mode it defaults
        // to DEPLOY; otherwise a missing -mode gives "", which no enum name equals, so mode stays
        // null.
        DeployMode mode = Arrays.stream(DeployMode.values())
                .filter(m -> m.name().equalsIgnoreCase(opts.getOrDefault("-mode", restore ? "DEPLOY" : "")))
                .findFirst().orElse(null);
        String jobs = opts.get("-jobs");
        // Needs -config, a known mode, -restore and -jobs given together, and ids such as "3" or
        // "3,7". "3,,7" or "3 7" are refused.
        if (!opts.containsKey("-config") || mode == null || restore != (jobs != null)
                || restore && !jobs.matches("\\d+(,\\d+)*")) {
            return usage();
        }
        Settings settings = Settings.load(mode, opts.get("-config"), opts.get("-settings"),
                opts.containsKey("-debug"), restore ? Arrays.asList(jobs.split(",")) : null);
        StdUtil.println(lang.txt("MAIN_CONFIG_LOADED", settings.getUpgradeConfigEntries().size(), opts.get("-config")));
        return runFlow(settings);
    }

    /**
     * Starts the jobs (first execution, resume or restore) and serves the console until the run
     * is over; then prints the counts and keeps the saved state only while a job can be resumed
     * or restored.
     *
     * @return 0 when no job failed or was aborted, 1 otherwise
     */
    private static int runFlow(Settings settings) {
        UpgLogger logger = settings.getLogger();
        // These tables are static, so each call of run starts from empty ones.
        jobsTable.clear();
        restoreQueue.clear();
        ManageProgress.reset();
        ManageStatus.getInstance().setStatus(new oracle.upgrade.autoupgrade.utils.pojos.Status());
        try {
            // The saved state is read before any job starts. An unreadable one stops the run as a
            // configuration error that names the state folder.
            JobManagerUtils.loadSettings();
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("MAIN_STATE_UNREADABLE", settings.getConfigFilesBase(), e.getMessage()));
        }
        // One thread per config entry plus three: two entries give a pool of five.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(settings.getUpgradeConfigEntries().size() + 3);
        // The starter and monitor get both this queue and EXIT_COMMAND, so they can end the loop
        // below by putting "exit".
        BlockingQueue<String> cmdQueue = new LinkedBlockingQueue<>();
        // The reader starts before the jobs, so commands typed during start-up wait in the queue.
        readConsole(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), cmdQueue);
        try {
            JobsStarter starter = new JobsStarter(scheduler, logger, cmdQueue, EXIT_COMMAND);
            starter.startMainFlow();
            listJobs();
            JobsMonitor.getInstance().start(scheduler, cmdQueue, EXIT_COMMAND);
            // take() blocks until a line arrives. The comparison is case-sensitive, so a typed
            // "EXIT" reaches command and is reported as unknown.
            for (String cmd = cmdQueue.take(); !cmd.equals(EXIT_COMMAND); cmd = cmdQueue.take()) {
                command(cmd, starter.getJobs(), scheduler, logger);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls through to the summary.
            Thread.currentThread().interrupt();
        } catch (IllegalStateException e) {
            StdUtil.errPrintln(e.getMessage());
            // Returns 1 without a summary and without touching the saved state; the finally block
            // still stops the scheduler.
            return 1;
        } finally {
            // shutdownNow interrupts running tasks, including restores started from the console;
            // the wait is capped at 30 seconds.
            scheduler.shutdownNow();
            try {
                scheduler.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One last check after the scheduler stops, so the reporter sees the final job states.
        JobsMonitor.getInstance().checkJobs();
        List<Job> all = JobsReporter.getAllJobs();
        // The state is removed only when every job is either successful or at GRPRESTORE, and no
        // successful job has a non-null group name for its entry.
        if (all.stream().noneMatch(j -> j.getStage() != Stage.GRPRESTORE && !JobsMonitor.checkForSuccessfulJob(j)
                || JobsMonitor.checkForSuccessfulJob(j) && j.getGrpName(settings.findUpgradeConfigFromSID(j.getDbname())) != null)) {
            JobManagerUtils.removeSettings();
        }
        int failed = JobsReporter.getFailedJobs().size();
        int aborted = JobsReporter.getAbortedJobs().size();
        StdUtil.println(lang.txt("MAIN_RUN_SUMMARY", JobsReporter.getFinishedJobs().size(), failed, aborted));
        // Two failed jobs and no aborted one give 2, so the exit code is 1.
        return failed + aborted == 0 ? 0 : 1;
    }

    /** Prints the jobs with their stage, operation, status and message. */
    private static void listJobs() {
        String row = "%-6s %-10s %-14s %-10s %-9s %s";
        // The column titles come as one comma-separated text; String.format needs at least six
        // parts, and any extras are ignored.
        StdUtil.println(String.format(row, (Object[]) lang.txt("MAIN_LSJ_COLUMNS").split(",")));
        JobsReporter.getAllJobs().stream().sorted(Comparator.comparingInt(Job::getJobId))
                .forEach(j -> StdUtil.println(String.format(row, j.getJobId(), j.getDbname(), j.getStageName(),
                        j.getOperationName(), j.getStatusName(), j.getMessage())));
    }

    /** Feeds the lines typed on the console to the command queue, until the input ends. */
    private static void readConsole(BufferedReader in, BlockingQueue<String> cmdQueue) {
        // Blank lines are dropped and the others trimmed, so "  lsj " arrives as "lsj". At end of
        // input the thread just ends without queueing "exit".
        Thread reader = new Thread(() -> {
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (!line.isBlank()) {
                        cmdQueue.add(line.trim());
                    }
                }
            } catch (IOException e) {
                // the console is gone; the jobs go on
            }
        }, "console");
        // As a daemon, a reader blocked in readLine does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Runs one console command: lsj, abort -job N, restore -job N; "exit" ends the loop before. */
    private static void command(String cmd, Map<String, AbstractJob> jobs, ScheduledExecutorService scheduler,
            UpgLogger logger) {
        // Every command is logged, including unknown ones.
        logger.info(lang.entxt("MAIN_COMMAND", cmd));
        Matcher m = JOB_COMMAND.matcher(cmd);
        if (cmd.equalsIgnoreCase("lsj")) {
            listJobs();
        } else if (!m.matches()) {
            StdUtil.errPrintln(lang.txt("MAIN_UNKNOWN_COMMAND", cmd));
        } else if (!jobsTable.containsKey(Integer.parseInt(m.group(2)))) {
            StdUtil.errPrintln(lang.txt("MAIN_NO_JOB", m.group(2)));
        } else {
            int jobId = Integer.parseInt(m.group(2));
            Job job = jobsTable.get(jobId);
            // Dispatchers are keyed by lowercased database name; the result may be null, which
            // abort refuses.
            AbstractJob dispatcher = jobs.get(job.getDbname().toLowerCase());
            if (m.group(1).equalsIgnoreCase("abort")) {
                abort(jobId, dispatcher);
            } else {
                restore(job, dispatcher, scheduler, logger);
            }
        }
    }

    private static void abort(int jobId, AbstractJob dispatcher) {
        // Only an existing, active dispatcher can be aborted; otherwise an error is printed and
        // the loop goes on.
        if (dispatcher == null || !dispatcher.isActive()) {
            StdUtil.errPrintln(lang.txt("MAIN_JOB_NOT_ACTIVE", jobId));
            return;
        }
        try {
            dispatcher.abort();
            StdUtil.println(lang.txt("MAIN_JOB_ABORTING", jobId));
        } catch (AutoUpgException e) {
            ErrorControl.printError(e.getMessage());
        }
    }

    /**
     * Restores an accepted job on the scheduler; the job ends at GRPRESTORE, STOPPED, with
     * FINISHED or ERROR as its restore ended.
     */
    private static void restore(Job job, AbstractJob dispatcher, ScheduledExecutorService scheduler, UpgLogger logger) {
        int jobId = job.getJobId();
        JobFlowController controller = new JobFlowController(jobId, logger, dispatcher);
        // The controller decides from its analysis whether the restore may start; if it may not,
        // nothing is queued.
        controller.analyzeRestore();
        if (!controller.canContinue()) {
            return;
        }
        // Marked RUNNING before the task is queued. This method never sets FINISHED itself, so the
        // task's status check below gives FINISHED only if that state was set while RestoreJob
        // ran.
        restoreQueue.put(jobId, TaskState.RUNNING);
        UpgradeConfig uc = Settings.getInstance().findUpgradeConfigFromSID(job.getDbname());
        scheduler.execute(() -> {
            try {
                new RestoreJob(jobId, uc, Utilities.createLogger(job, uc)).execute();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // replace changes the state only while it is still RUNNING, so a state already set
                // during the restore is kept.
                restoreQueue.replace(jobId, TaskState.RUNNING, TaskState.FAILED);
            }
            job.setOperation(Operation.STOPPED);
            // RUNNING or FAILED both give Status.ERROR.
            job.setStatus(restoreQueue.get(jobId) == TaskState.FINISHED ? Status.FINISHED : Status.ERROR);
            StdUtil.println(lang.txt(job.getStatus() == Status.FINISHED ? "MAIN_RESTORE_DONE" : "MAIN_RESTORE_FAILED", jobId));
            JobsMonitor.getInstance().shutdownCheck();
        });
    }

    private static int usage() {
        StdUtil.errPrintln(lang.txt("MAIN_USAGE"));
        // Returns 1 so callers can return usage() directly.
        return 1;
    }

    /** The build facts: version, date, highest and supported target versions. */
    static Map<String, String> buildInfo() {
        Properties props = new Properties();
        try (InputStream in = new ResourceFinder(BUILD_INFO).getResourceAsStream()) {
            if (in == null) {
                // A missing resource is turned into an IOException, so it takes the same exit as a
                // failed read.
                throw new IOException(BUILD_INFO);
            }
            props.load(in);
        } catch (IOException e) {
            StdUtil.errPrintln(lang.txt("MAIN_NO_BUILD_INFO", BUILD_INFO));
            // run maps this to exit code 1 without printing more.
            throw new BootStopRequest();
        }
        Map<String, String> info = new HashMap<>();
        // Copies the string properties into a plain map for ConfigFileMaker.
        props.stringPropertyNames().forEach(k -> info.put(k, props.getProperty(k)));
        return info;
    }
}
