/*
 * Serves as the base for job kick-off flows. Subclasses implement executeWorkFlow and use these
 * helpers to allocate a job id, create the job's working directories, register the job in
 * AutoUpgMain.jobsTable and time its start. Job ids come from a serialized counter file under the
 * config files base: calculateJobId reads it and saveJobId writes the new value back, so a caller
 * must save after calculating or the next read yields the same id. When the counter file is
 * unreadable, the highest numeric log directory name across all upgrade configurations is used
 * instead.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

abstract class AbstractFlow {

    private final Language lang = Language.getInstance();
    private final Settings settings = Settings.getInstance();
    private final UpgLogger logger;

    AbstractFlow(UpgLogger logger) {
        this.logger = logger;
    }

    abstract void executeWorkFlow();

    /**
     * Starts at 100 when no id is known; for example, a stored 104 gives 105. A recovery scan that
     * finds no numeric directories also yields -1, so numbering restarts at 100.
     */
    int calculateJobId() {
        int jobId = readJobId();
        if (jobId == -1) {
            jobId = 100;
        } else {
            jobId++;
        }
        return jobId;
    }

    void createDirTree(UpgradeConfig uc)  {
        // Only these three path-map entries are created here; other entries in the map are
        // skipped.
        List<String> initialDirs = Arrays.asList(
                Directories.JOB_DIRECTORY.name(),
                Directories.STATUS_DIR.name(),
                Directories.TEMP_DIR.name()
        );
        for (Map.Entry<String, String> entry: uc.getPathMaps().entrySet()) {
            String dirName = entry.getKey();
            String path = entry.getValue();
            if (!initialDirs.contains(dirName)) {
                continue;
            }
            File file = new File(Objects.requireNonNull(path));
            // A failure to create a directory only logs a warning and does not throw; an existing
            // path is accepted as it is, even if it is a regular file.
            if (!file.exists() && !file.mkdirs()) {
                logger.warn(lang.entxt("MKDIRS_ERROR", dirName),
                        lang.txt("MKDIRS_ERROR", dirName));
            }
        }
    }

    /**
     * Registers the new job as SETUP, PREPARING and FINISHED, a state that getScheduledJobs
     * reports as scheduled; pulse() is called before the job is placed in the table.
     */
    void saveJobData(int jobId, UpgradeConfig uc) {
        Job currentJob = new Job(jobId, uc.getSID());
        currentJob.setStage(Stage.SETUP);
        currentJob.setOperation(Operation.PREPARING);
        currentJob.setStatus(Status.FINISHED);
        currentJob.setMessage(lang.txt("JS_7"));
        currentJob.pulse();
        AutoUpgMain.jobsTable.put(jobId, currentJob);
    }

    void saveJobId(int jobId) {
        String target = settings.getConfigFilesBase()
                + Constants.FILE_SEP
                + Parameters.JOBS_INDEX.val();
        try {
            // A write failure is logged and rethrown as IllegalStateException, because an unsaved
            // counter would hand out the same id on the next read.
            ObjectSerializer.serialize(jobId, target, logger);
        } catch (IOException e) {
            logger.error(lang.entxt("JS_8", target, e));
            throw new IllegalStateException(lang.entxt("JS_9", target));
        }
    }

    private int readJobId() {
        String target = settings.getConfigFilesBase()
                + Constants.FILE_SEP
                + Parameters.JOBS_INDEX.val();
        File file = new File(target);
        // A missing index file means there is no stored id: -1 is returned without scanning any
        // directories.
        if (!file.exists() || !file.isFile()) {
            return -1;
        }
        boolean readError = false;
        int jobId = -1;
        try {
            jobId = (Integer)ObjectSerializer.deserialize(target, logger);
            // A negative stored value is treated like a read failure and triggers the directory
            // scan.
            if (jobId < 0) {
                throw new IOException(lang.entxt("JS_26"));
            }
        } catch (IOException e) {
            readError = true;
            logger.warn(lang.entxt("JS_12", target), e, lang.txt("JS_12", target));
        }
        if (!readError) {
            return jobId;
        }
        // The index file is unusable: recover the highest id from the numeric job log directories
        logger.info(lang.entxt("JS_27"));
        Pattern pattern = Pattern.compile("\\d+");
        jobId = -1;
        List<File> subjects = new ArrayList<>();
        for (UpgradeConfig uc: settings.getUpgradeConfigEntries()) {
            String logsDirPath = uc.getLogDir();
            File logsDir = new File(logsDirPath);
            logger.info(lang.entxt("JS_28", logsDirPath));
            // The filter accepts directories whose names contain a digit anywhere, because find is
            // used rather than matches; a name such as log1 passes here and is dropped when
            // parseInt fails below.
            File[] tmpSubjects = logsDir.listFiles((File f) -> {
                Matcher matcher = pattern.matcher(f.getName());
                return f.isDirectory() && matcher.find();
            });
            // listFiles returns null when the path is not a readable directory, so that
            // configuration is skipped with a warning.
            if (tmpSubjects == null) {
                logger.warn(lang.entxt("JS_29", logsDirPath),
                        lang.txt("JS_29", logsDirPath));
                continue;
            }
            subjects.addAll(Arrays.asList(tmpSubjects));
        }
        for (File subject: subjects) {
            int newVal = -1;
            try {
                newVal = Integer.parseInt(subject.getName());
            } catch (NumberFormatException ignored) {
                logger.info(lang.entxt("JS_30", subject.getName()));
            }
            // Keeps the maximum: directories 100, 103 and temp1 give 103, and an unparsable name
            // leaves newVal at -1, which never wins.
            if (jobId < newVal) {
                logger.info(lang.entxt("JS_31", jobId, newVal));
                jobId = newVal;
            }
        }
        return jobId;
    }

    long calculateJobStartTime(Job job) {
        LocalDateTime jobTime = job.getStartTime();
        LocalDateTime nowTime = LocalDateTime.now();
        // Positive when the start time lies in the future; a start 120 s ahead returns 120 and
        // records the start time in the details, while a past or present start returns 0 and
        // leaves the details untouched.
        long seconds = ChronoUnit.SECONDS.between(nowTime, jobTime);
        if (seconds > 0) {
            job.setDetails(lang.txt("JS_4", nowTime.plus(seconds, ChronoUnit.SECONDS)));
            return seconds;
        }
        return 0;
    }

}
