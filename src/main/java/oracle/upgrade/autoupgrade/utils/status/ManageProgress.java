/*
 * Keeps one shared progress tree for the whole process and rewrites it as a pretty-printed
 * progress.json file in a given log directory. getInstance lazily builds the tree from the current
 * Settings, and reset drops it so the next getInstance builds a fresh one. updateUpgradeStatus
 * changes the database-upgrade stage of one job, then rewrites the file. Both public write paths
 * are synchronized on the same instance, so an update and a file write cannot interleave.
 */
package oracle.upgrade.autoupgrade.utils.status;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

import javax.json.Json;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.Progress;
import oracle.upgrade.autoupgrade.utils.pojos.StageDBUpgradeProgress;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ManageProgress {

    private final Language lang = Language.getInstance();

    private Progress progress;

    /**
     * Empty until writeJsonStatus first runs; after that it holds the path of the last file
     * written.
     */
    private String jsonModuleFile = "";

    private static ManageProgress instance = null;

    private ManageProgress() {
        this.progress = new Progress(Settings.getInstance());
    }

    /**
     * The first call creates the instance; later calls return the same object until reset clears
     * it.
     */
    public static ManageProgress getInstance() {
        if (instance == null) {
            instance = new ManageProgress();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public Progress getProgress() {
        return this.progress;
    }

    /**
     * Replaces the tree that every later writeJsonStatus serialises.
     */
    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    public String getFileName() {
        return jsonModuleFile;
    }

    /**
     * Only the job found by sid and its DBUPGRADE stage are touched; the file is rewritten whether
     * or not that job or stage exists.
     */
    public synchronized void updateUpgradeStatus(String logDir, String sid, String conName, String operation,
                                                 String progress, int percentComplete,
                                                 String remainingWork, String additionalInfo, UpgLogger logger) {
        // A null container name becomes empty and others are trimmed, so " pdb1 " and "pdb1"
        // update the same entry.
        conName = (conName == null) ? "" : conName.trim();
        JobProgress jobProgress = this.progress.getJob(sid);
        if (jobProgress != null) {
            StageDBUpgradeProgress stageprogress
                    = (StageDBUpgradeProgress) jobProgress.getStageProgress(Stage.DBUPGRADE.name());
            if (stageprogress != null) {
                stageprogress.updatePDB(conName, operation, progress, percentComplete, additionalInfo);
            }
        }
        // A failed write is logged as a warning with the CONTINUE text and is not rethrown, so a
        // status update never stops the caller.
        try {
            writeJsonStatus(logDir);
        } catch (UpgException e) {
            logger.warnBoth(e, "ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
        }
    }

    /**
     * The whole tree is rendered into memory first, and only then is the file opened, which
     * truncates and replaces any earlier contents.
     */
    public synchronized void writeJsonStatus(String logDir) throws UpgException {
        String jsonData = " ";
        BufferedWriter bw = null;
        FileWriter fw = null;
        // The path is recorded before any I/O, so the exception message built from getFileName
        // names the file even when the write fails; "/logs" becomes "/logs" + FILE_SEP +
        // "progress.json".
        jsonModuleFile = logDir + Constants.FILE_SEP + "progress.json";
        JsonWriter writer = null;
        StringWriter sw = null;
        try {
            HashMap<String, Boolean> config = new HashMap<>();
            config.put(JsonGenerator.PRETTY_PRINTING, true);
            JsonWriterFactory writerFactory = Json.createWriterFactory(config);
            sw = new StringWriter();
            writer = writerFactory.createWriter(sw);
            writer.writeObject(progress.getJson());
            // A newline is appended after the JSON object so the file ends with a line break.
            jsonData = sw.toString() + Constants.NEW_LINE;
            fw = new FileWriter(jsonModuleFile);
            bw = new BufferedWriter(fw);
            bw.write(jsonData);
            // Flushed here, so a failure to write the data is reported like any other.
            bw.flush();
        } catch (IOException e) {
            // The IOException is rethrown as UpgException, with its message, a dash and the file
            // path.
            throw new UpgException(e.getMessage() + "-" + this.getFileName());
        } finally {
            try {
                // The buffered writer is closed first, then the file writer. Close errors are
                // ignored: the data has been flushed already.
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                //ignore
            }
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                //ignore
            }
            try {
                if (sw != null) {
                    sw.close();
                }
            } catch (IOException e) {
                //ignore
            }
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }
}
