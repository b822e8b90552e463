/*
 * Connects the drain steps to the job's status records. The constructor looks up, once, the DRAIN
 * stage progress of this SID's job in the ManageStatus singleton. updateProgress logs each message
 * and forwards it there, and the two write methods record the stage's final JSON status through
 * the same singleton.
 */
package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.StageDrainProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DrainProgressHelper {

    private final StageDrainProgress stageDrainProgress;
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    DrainProgressHelper(UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        ManageStatus manageStatus = ManageStatus.getInstance();
        AutoJobProgress progress = (AutoJobProgress) manageStatus.getManageProgress().getProgress().getJob(upgcfg.getSID());
        // No job or no DRAIN stage leaves stageDrainProgress null; this only becomes an error when
        // updateProgress is called.
        if (progress != null && progress.getStageProgress(Stage.DRAIN.name()) != null) {
            this.stageDrainProgress = (StageDrainProgress) progress.getStageProgress(Stage.DRAIN.name());
        } else {
            this.stageDrainProgress = null;
        }
    }

    void updateProgress(int status, String message) throws AutoUpgException {

        // With no DRAIN stage progress nothing is logged or updated, and ERROR1800 is thrown.
        if (stageDrainProgress == null) {
            throw new AutoUpgException(Constants.ERROR1800);
        }
        logger.info(message);
        stageDrainProgress.update(status, message);
    }

    /**
     * Records success with code 0, no error text and the localized success return value.
     */
    void writeStatusSuccess() {
        ManageStatus.getInstance().writeJsonStatus(logger, upgcfg.getSID(), Stage.DRAIN.name(),
                0, null, lang.txt("NONE"), lang.txt("NONE"), lang.txt("RETURN_SUCCESS"), false, lang.txt("NONE"));
    }

    /**
     * Records failure with code 1, the exception's message as both error fields and the caller's
     * reason; aex must not be null.
     */
    void writeStatusError(Exception aex, String reason) {
        ManageStatus.getInstance().writeJsonStatus(logger, upgcfg.getSID(), Stage.DRAIN.name(),
                1, aex.getMessage(), reason, lang.txt("NONE"), lang.txt("NONE"),
                true, aex.getMessage());
    }

}
