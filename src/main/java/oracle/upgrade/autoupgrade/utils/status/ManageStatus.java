package oracle.upgrade.autoupgrade.utils.status;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonWriter;
import javax.json.stream.JsonGenerator;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Status;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Keeps the stage results of all jobs and writes them to status.json in the status folder.
 */
public final class ManageStatus {

    private static ManageStatus instance;

    private final Language lang = Language.getInstance();
    private Status status = new Status();

    private ManageStatus() {
    }

    public static synchronized ManageStatus getInstance() {
        if (instance == null) {
            instance = new ManageStatus();
        }
        return instance;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public ManageProgress getManageProgress() {
        return ManageProgress.getInstance();
    }

    /** Gives a SID its job number, in the status and in the job's progress. */
    public void setJobNo(String sid, int jobNo) {
        status.setJobNo(sid, jobNo);
        AutoJobProgress progress = (AutoJobProgress) getManageProgress().getProgress().getJob(sid);
        if (progress != null) {
            progress.setJobNo(jobNo);
        }
    }

    /**
     * Records the result of a stage of a SID (in any letter case) and rewrites status.json.
     *
     * @param status 0 success, 1 error, 11 post-upgrade failure
     * @throws UpgException when the SID has no entry or the file cannot be written
     */
    public synchronized void writeJsonStatus(String sid, String stage, int status, String cause, String reason,
            String action, String info, boolean isExecutionError, String errorMessage) throws UpgException {
        this.status.setStageResult(sid, stage, status, cause, reason, action, info, isExecutionError, errorMessage);
        UpgradeConfig uc = Settings.getInstance().findUpgradeConfigFromSID(sid);
        if (uc == null) {
            throw new UpgException(lang.entxt("CAN_NOT_FIND_CONFIG", sid));
        }
        Path file = Paths.get(uc.path(Directories.STATUS_DIR.name()), "status.json");
        StringWriter text = new StringWriter();
        try (JsonWriter writer = Json.createWriterFactory(Map.of(JsonGenerator.PRETTY_PRINTING, true))
                .createWriter(text)) {
            writer.writeObject(this.status.getJson());
        }
        try {
            Files.writeString(file, text + Constants.NEW_LINE);
        } catch (IOException e) {
            throw new UpgException(e.getMessage() + "-" + file);
        }
    }

    /** As the other writeJsonStatus, but a failure is only logged. */
    public void writeJsonStatus(UpgLogger logger, String sid, String stage, int status, String cause, String reason,
            String action, String info, boolean isExecutionError, String errorMessage) {
        try {
            writeJsonStatus(sid, stage, status, cause, reason, action, info, isExecutionError, errorMessage);
        } catch (UpgException e) {
            logger.warnBoth(e, "ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
        }
    }
}
