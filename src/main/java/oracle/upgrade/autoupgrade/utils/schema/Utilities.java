package oracle.upgrade.autoupgrade.utils.schema;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Helpers of a job: its logger and the summary of its stages.
 */
public final class Utilities {

    private Utilities() {
    }

    /**
     * The job's logger, autoupgrade_&lt;ext&gt;.log in the job folder. Its user texts also go to
     * autoupgrade_&lt;ext&gt;_user.log, its warnings and errors to autoupgrade_&lt;ext&gt;_err.log;
     * stage loggers share both.
     */
    public static UpgLogger createLogger(Job job, UpgradeConfig uc) {
        String prefix = "autoupgrade_" + job.getLogExtension();
        return new UpgLoggerBuilder(uc.path(Directories.JOB_DIRECTORY.name()))
                .newLocalAppender(prefix + "_user.log")
                .newIncidentAppender(prefix + "_err.log")
                .newAppender(prefix + ".log")
                .debug(Settings.getInstance().isDebug())
                .create();
    }

    /**
     * One line per stage the job has entered, in pipeline order: the stage, whether it is
     * complete, and how long it took (so far).
     */
    public static String generateStageSummary(int jobId) {
        Language lang = Language.getInstance();
        Job job = AutoUpgMain.jobsTable.get(jobId);
        List<String> lines = new ArrayList<>();
        for (Stage stage : Stage.values()) {
            Optional<LocalDateTime> start = job == null ? Optional.empty() : job.getStartMark(stage);
            if (start.isPresent()) {
                Optional<LocalDateTime> end = job.getEndMark(stage);
                Duration took = Duration.between(start.get(), end.orElse(LocalDateTime.now())).withNanos(0);
                lines.add(String.format("    %-16s%-8s%s", stage.name(), lang.entxt(end.isPresent() ? "YES" : "NO"),
                        took.toString().substring(2)));
            }
        }
        return String.join(Constants.NEW_LINE, lines);
    }
}
