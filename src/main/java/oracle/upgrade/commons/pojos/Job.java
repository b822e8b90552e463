package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * The record of one job: where it stands (stage, operation, status, message), when it started
 * each stage and when it last showed life. Kept in AutoUpgMain.jobsTable and saved across runs.
 * Equality and hash follow the state, so a monitor sees every change.
 */
public class Job implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int jobId;
    private final String dbname;
    private volatile Stage stage = Stage.SETUP;
    private volatile Operation operation = Operation.PREPARING;
    private volatile Status status = Status.FINISHED;
    private volatile String message = "";
    private volatile String details = "";
    private volatile LocalDateTime startTime = LocalDateTime.now();
    private volatile LocalDateTime lastUpdate = LocalDateTime.now();
    private final Map<Stage, LocalDateTime> startMarks = new ConcurrentHashMap<>();
    private final Map<Stage, LocalDateTime> endMarks = new ConcurrentHashMap<>();
    /** GRP names by container: CDB$ROOT for a CDB, the upper-case SID otherwise. */
    private final Map<String, String> grpNames = new ConcurrentHashMap<>();

    /**
     * @param dbName the SID of the job's database
     */
    public Job(int jobId, String dbName) {
        this.jobId = jobId;
        this.dbname = dbName;
    }

    public int getJobId() {
        return jobId;
    }

    public String getDbname() {
        return dbname;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        pulse();
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
        pulse();
    }

    public Status getStatus() {
        return status;
    }

    /**
     * While EXECUTING, the first RUNNING marks the start of the current stage and FINISHED its end;
     * set the operation first.
     */
    public void setStatus(Status status) {
        this.status = status;
        if (operation == Operation.EXECUTING && status == Status.RUNNING) {
            startMarks.putIfAbsent(stage, LocalDateTime.now());
        } else if (operation == Operation.EXECUTING && status == Status.FINISHED) {
            endMarks.put(stage, LocalDateTime.now());
        }
        pulse();
    }

    public String getStageName() {
        return stage.name();
    }

    public String getOperationName() {
        return operation.name();
    }

    public String getStatusName() {
        return status.name();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        pulse();
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
        pulse();
    }

    /** The message of a failed job, null otherwise. */
    public String getErrorDetails() {
        return status == Status.ERROR ? message : null;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public LocalDateTime getLastUpdate() {
        return lastUpdate;
    }

    /** Shows that the job is alive; a job without pulse for too long is reported as hung. */
    public void pulse() {
        lastUpdate = LocalDateTime.now();
    }

    /** Only a job that executes a stage is watched for hangs and database state. */
    public boolean isMonitored() {
        return operation == Operation.EXECUTING;
    }

    public Optional<LocalDateTime> getStartMark(Stage stage) {
        return Optional.ofNullable(startMarks.get(stage));
    }

    public Optional<LocalDateTime> getEndMark(Stage stage) {
        return Optional.ofNullable(endMarks.get(stage));
    }

    /** The part of the job's log file names: autoupgrade_&lt;ext&gt;.log and so on. */
    public String getLogExtension() {
        return String.valueOf(jobId);
    }

    public void addGrpName(String conName, String grpName) {
        grpNames.put(conName.toUpperCase(), grpName);
    }

    public void rmGrpName(String conName) {
        grpNames.remove(conName.toUpperCase());
    }

    /** The GRP made for the entry's database, or null when none was made. */
    public String getGrpName(UpgradeConfig uc) {
        return grpNames.get(uc.isCdb() ? UpgradeConfig.ROOT : uc.getSID().toUpperCase());
    }

    @Override
    public int hashCode() {
        return Objects.hash(jobId, dbname, stage, operation, status, message, details);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Job)) {
            return false;
        }
        Job j = (Job) o;
        return jobId == j.jobId && Objects.equals(dbname, j.dbname) && stage == j.stage && operation == j.operation
                && status == j.status && Objects.equals(message, j.message) && Objects.equals(details, j.details);
    }

    @Override
    public String toString() {
        return "Job[" + jobId + ", " + dbname + ", " + stage + ", " + operation + ", " + status + ", " + message + "]";
    }
}
