/*
 * Links the non-CDB to PDB conversion to the shared job status. The constructor looks up, once,
 * the stage progress object for this SID and stage in the ManageStatus singleton. update then
 * forwards percentages to that object. The two write methods record a success or error JSON status
 * for the stage.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.StageNonCDBToPDBProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class NonCDBProgressHelper {
    private final StageNonCDBToPDBProgress stageNonCDBToPDBProgress;
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final Stage stage;
    private final UpgLogger logger;

    public NonCDBProgressHelper(NonCDBToPDBProperties nonCDBToPDBProperties) {
        this.upgcfg = nonCDBToPDBProperties.getUc();
        this.logger = nonCDBToPDBProperties.getLogger();
        this.stage = nonCDBToPDBProperties.getStage();
        final ManageStatus manageStatus = ManageStatus.getInstance();
        // The job entry for the SID is cast to AutoJobProgress, and its stage entry is cast to
        // StageNonCDBToPDBProgress below.
        final AutoJobProgress progress = (AutoJobProgress) manageStatus.getManageProgress().getProgress().getJob(upgcfg.getSID());
        // If the job or its stage progress is missing, the field stays null and update does
        // nothing.
        if (progress != null && progress.getStageProgress(stage.name()) != null) {
            this.stageNonCDBToPDBProgress = (StageNonCDBToPDBProgress) progress.getStageProgress(stage.name());
        } else {
            this.stageNonCDBToPDBProgress = null;
        }
    }

    public void update(int percentage, String additionalInfo) {
        if (stageNonCDBToPDBProgress == null) {
            return;
        }
        stageNonCDBToPDBProgress.update(percentage, additionalInfo);
    }

    public void writeStatusSuccess() {
        // A success record has code 0, no error message, RETURN_SUCCESS as the result text, and
        // the boolean flag set to false.
        ManageStatus.getInstance().writeJsonStatus(logger, upgcfg.getSID(), stage.name(), 0, null, lang.txt("NONE"), lang.txt("NONE"), lang.txt("RETURN_SUCCESS"), false, lang.txt("NONE"));
    }

    public void writeStatusError(Exception aex) {
        // An error record has code 1, the exception message in two positions, and the flag set to
        // true; a null message is passed through as is.
        ManageStatus.getInstance().writeJsonStatus(logger, upgcfg.getSID(), stage.name(), 1, aex.getMessage(), lang.txt("NONE"), lang.txt("NONE"), lang.txt("NONE"), true, aex.getMessage());
    }
}
