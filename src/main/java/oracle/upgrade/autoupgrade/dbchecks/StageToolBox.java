package oracle.upgrade.autoupgrade.dbchecks;

import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The result of a checks or fixups stage as it goes to status.json: its return status, its
 * message and the module that ran.
 */
abstract class StageToolBox extends BackBone {

    private String moduleLoc = "";
    private String msgLoc = "";
    private int execStatus = 0;

    void setModuleLoc(String moduleLoc) {
        this.moduleLoc = moduleLoc;
    }

    void setMsgLoc(String msgLoc) {
        this.msgLoc = msgLoc;
    }

    void setExecStatus(int execStatus) {
        this.execStatus = execStatus;
    }

    /** The job's progress, or null when the run has none for it. */
    static AutoJobProgress progress(UpgradeConfig uc) {
        return (AutoJobProgress) ManageStatus.getInstance().getManageProgress().getProgress().getJob(uc.getSID());
    }

    void writeStatus(UpgLogger logger, UpgradeConfig uc, Stage stage) {
        Language lang = Language.getInstance();
        boolean failed = execStatus != 0;
        ManageStatus.getInstance().writeJsonStatus(logger, uc.getSID(), stage.name(), execStatus, failed ? msgLoc : null, lang.txt("NONE"), lang.txt("NONE"),
                failed ? moduleLoc : lang.txt("RETURN_SUCCESS"), failed, failed ? msgLoc : lang.txt("NONE"));
    }
}
