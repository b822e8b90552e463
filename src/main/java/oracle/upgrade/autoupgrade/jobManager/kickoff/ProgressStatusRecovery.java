/*
 * Reloads the saved progress and status of earlier jobs from a log directory. It reads
 * progress.json, then status.json, builds a Progress and a Status object from each, and installs
 * them in the ManageProgress and ManageStatus singletons. A missing file is simply skipped. Read
 * or parse errors are logged as warnings and never thrown to the caller.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.upgrade.autoupgrade.utils.pojos.Progress;
import oracle.upgrade.autoupgrade.utils.pojos.Status;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class ProgressStatusRecovery {

    private final String baseLogDir;

    private final UpgLogger logger;

    private final Language lang = Language.getInstance();

    public ProgressStatusRecovery( String baseLogDir, UpgLogger logger ) {
        this.baseLogDir = baseLogDir;
        this.logger     = logger;
    }

    /**
     * Both files share one try block, so if the progress file fails to load, the status file is
     * not attempted.
     */
    public void recoverStatus() {
        String orgStatusFile = baseLogDir + Constants.FILE_SEP + "status.json";
        String orgProgressFile = baseLogDir + Constants.FILE_SEP + "progress.json";

        JsonReader jsonReader = null;

        try {

            if(new File(orgProgressFile).exists()) {
                jsonReader = Json.createReader(
                        new InputStreamReader(new FileInputStream(
                                new File(orgProgressFile))));
                JsonObject json = jsonReader.readObject();
                ManageProgress.getInstance().setProgress(
                        new Progress(json));
                jsonReader.close();
            }

            if(new File(orgStatusFile).exists()) {
                jsonReader = Json.createReader(
                        new InputStreamReader(new FileInputStream(
                                new File(orgStatusFile))));
                JsonObject json = jsonReader.readObject();
                ManageStatus.getInstance().setStatus(
                        new Status(json));
                jsonReader.close();
            }

        } catch( Exception e ) {
            // Only the message is logged, without the stack trace.
            logger.warn(e.getMessage());
            logger.warn(lang.entxt("CAN_NOT_INITIATE_PROGRESS_OBJECTS"));
        } finally {
            try {
                // Closes whichever reader was created last, covering a failure between its
                // creation and its close.
                if ( jsonReader != null )
                    jsonReader.close();
            } catch (Exception ee) {
                logger.warn(lang.entxt("JSONREADER_CAN_NOT_BE_CLOSED"));
            }
        }

    }
}
