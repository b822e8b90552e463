/*
 * Routes RAC step progress to the job's stage progress record, picked at construction from the job
 * stage, either DRAIN or SYSUPDATES. The job's AutoJobProgress is looked up by SID from the
 * ManageStatus singleton. When the matching stage record exists, that stage is marked as current.
 * Status writes go through ManageStatus.writeJsonStatus under the job's current stage.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.StageDrainProgress;
import oracle.upgrade.autoupgrade.utils.pojos.StageSysUpdatesProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class RACProgressHelper {

    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    private final StageDrainProgress stageDrainProgress;
    private final StageSysUpdatesProgress stageSysUpdatesProgress;
    private final AutoJobProgress progress;
    private final Stage stage;

    RACProgressHelper(UpgradeConfig upgcfg, UpgLogger logger, Stage stage) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.stage = stage;
        ManageStatus manageStatus = ManageStatus.getInstance();
        progress = (AutoJobProgress) manageStatus
                .getManageProgress()
                .getProgress()
                .getJob(upgcfg.getSID());
        // A field is set only when the job exists, its stage record exists and the stage name
        // matches. For any other stage, both fields stay null.
        if (progress != null && progress.getStageProgress(Stage.DRAIN.name()) != null && stage
                .name()
                .equalsIgnoreCase(Stage.DRAIN.name())) {
            progress.setCurrentStage(Stage.DRAIN.name());
            stageDrainProgress = (StageDrainProgress) progress.getStageProgress(Stage.DRAIN.name());
        } else {
            stageDrainProgress = null;
        }

        if (progress != null && progress.getStageProgress(Stage.SYSUPDATES.name()) != null && stage
                .name()
                .equalsIgnoreCase(Stage.SYSUPDATES.name())) {
            progress.setCurrentStage(Stage.SYSUPDATES.name());
            stageSysUpdatesProgress = (StageSysUpdatesProgress) progress.getStageProgress(Stage.SYSUPDATES.name());
        } else {
            stageSysUpdatesProgress = null;
        }
    }

    /**
     * Only the DRAIN and SYSUPDATES stages record anything, and any other stage makes this call a
     * no-op. When the stage matches but its record was missing, ERROR1800 is thrown, including
     * when called from an error handler.
     */
    public void updateRACProgress(int status, String message) throws AutoUpgException {
        if (stage
                .name()
                .equalsIgnoreCase(Stage.DRAIN.name())) {
            if (stageDrainProgress == null) {
                throw new AutoUpgException(Constants.ERROR1800);
            }
            stageDrainProgress.update(status, message);
            logger.info(message);
        }
        if (stage
                .name()
                .equalsIgnoreCase(Stage.SYSUPDATES.name())) {
            if (stageSysUpdatesProgress == null) {
                throw new AutoUpgException(Constants.ERROR1800);
            }
            stageSysUpdatesProgress.update(status, message);
            logger.info(message);
        }
    }

    public void writeStatusSuccess(String action) {
        // A success write passes 0, a null message and false, where an error write passes 1, the
        // exception message and true.
        ManageStatus.getInstance().writeJsonStatus(logger, upgcfg.getSID(), progress.getCurrentStage(), 0, null,
                action, lang.txt("NONE"), lang.txt("RETURN_SUCCESS"), false, lang.txt("NONE"));
    }

    public void writeStatusError(Exception aex, String reason) {
        ManageStatus.getInstance().writeJsonStatus(logger, upgcfg.getSID(), progress.getCurrentStage(), 1, aex.getMessage(),
                reason, lang.txt("NONE"), lang.txt("NONE"), true, aex.getMessage());
    }
}
