package oracle.upgrade.autoupgrade.utils.schema;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * The base of every part that works for a job: it reaches the job's record in
 * AutoUpgMain.jobsTable, moves its state on, and keeps the job context, key/value pairs in a file
 * of the job folder that a later run (resume, restore) reads back.
 */
public class BackBone {

    private static final String CONTEXT_FILE = "job_context.properties";
    /** One lock for all context files: parts of a job write from several threads. */
    private static final Object CONTEXT_LOCK = new Object();

    private int jobId;
    private String name;

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public Job getJob() {
        return AutoUpgMain.jobsTable.get(jobId);
    }

    /** A label of the task, such as "DB1 DB CHECKS". */
    public void setName(String name) {
        this.name = name;
    }

    public void pulse() {
        getJob().pulse();
    }

    /**
     * Moves the job to a stage (null keeps the current one) and makes it the current stage of the
     * job's progress, which routes check and fixup updates to it.
     */
    public void updateStage(Stage stage) {
        Job job = getJob();
        if (stage == null || stage == job.getStage()) {
            return;
        }
        job.setStage(stage);
        AutoJobProgress progress = (AutoJobProgress) ManageProgress.getInstance().getProgress().getJob(job.getDbname());
        if (progress != null) {
            progress.setCurrentStage(stage.name());
        }
    }

    /** @param stage the new stage, or null to keep the current one */
    public void updateAllFields(Stage stage, Operation operation, Status status, String message) {
        updateStage(stage);
        updateOperationAndStatusAndMessage(operation, status, message);
    }

    public void updateOperationAndStatusAndMessage(Operation operation, Status status, String message) {
        Job job = getJob();
        job.setOperation(operation);
        job.setStatus(status);
        job.setMessage(message);
    }

    public void updateMessage(String message) {
        getJob().setMessage(message);
    }

    public void updateDetails(String details) {
        getJob().setDetails(details);
    }

    public void updateMessageAndDetails(String message, String details) {
        updateMessage(message);
        updateDetails(details);
    }

    public void addGrpName(String conName, String grpName) {
        getJob().addGrpName(conName, grpName);
    }

    public void rmGrpName(String conName) {
        getJob().rmGrpName(conName);
    }

    public void addJobContext(String key, String value) {
        synchronized (CONTEXT_LOCK) {
            Properties context = readContext();
            context.setProperty(key, value);
            writeContext(context);
        }
    }

    public Optional<String> getJobContext(String key) {
        synchronized (CONTEXT_LOCK) {
            return Optional.ofNullable(readContext().getProperty(key));
        }
    }

    public Optional<String> getJobContext(ContextValues key) {
        return getJobContext(key.name());
    }

    /** The context entries whose keys start with a prefix, by key. */
    public Map<String, String> getJobContextStartingWith(String prefix) {
        Map<String, String> entries = new TreeMap<>();
        synchronized (CONTEXT_LOCK) {
            readContext().forEach((k, v) -> {
                if (k.toString().startsWith(prefix)) {
                    entries.put(k.toString(), v.toString());
                }
            });
        }
        return entries;
    }

    public void removeJobContext(String key) {
        synchronized (CONTEXT_LOCK) {
            Properties context = readContext();
            if (context.remove(key) != null) {
                writeContext(context);
            }
        }
    }

    private Path contextFile() {
        String dir = Settings.getInstance().findUpgradeConfigFromSID(getJob().getDbname())
                .path(Directories.JOB_DIRECTORY.name());
        return Paths.get(dir, CONTEXT_FILE);
    }

    /** The saved context; empty when there is none yet, or when it cannot be read (logged). */
    private Properties readContext() {
        Properties context = new Properties();
        Path file = contextFile();
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                context.load(in);
            } catch (IOException e) {
                contextError(file, e);
            }
        }
        return context;
    }

    private void writeContext(Properties context) {
        Path file = contextFile();
        try {
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                context.store(out, name);
            }
        } catch (IOException e) {
            contextError(file, e);
        }
    }

    private static void contextError(Path file, IOException e) {
        Language lang = Language.getInstance();
        Settings.getInstance().getLogger().warn(lang.entxt("JOB_CONTEXT_ERROR", file, e.getMessage()),
                lang.txt("JOB_CONTEXT_ERROR", file, e.getMessage()));
    }
}
