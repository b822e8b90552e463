/*
 * Performs the final database restart of the post-upgrade phase and reports how it went. The
 * constructor picks the message keys and the error constant based on the work option: one set is
 * used for the normal option and a PDB-worded set for every other option. The same restart path
 * therefore logs whichever set was chosen. executeStep decides whether a restart is needed, and
 * restart calls the database helper and records the status. On failure, restart also keeps an
 * exception, which getDetails and getENDetails later format. The status starts as PENDING, so
 * details requested before executeStep report pending with no exception.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class FinalRestart extends BackBone  implements PostUpgradeStep {

    private final Language lang = Language.getInstance();

    /**
     * Autoupgrade configuration
     */
    private final UpgradeConfig upgcfg;
    /**
     * The logger of Autoupgrade
     */
    private final UpgLogger logger;
    /**
     * Written by executeStep and restart, and read by both detail methods to decide whether
     * restartException is shown.
     */
    private PostActions.PostStatus restartStatus;
    /**
     * Assigned only in the failure branch of restart, together with the FAILURE status, so the
     * detail methods never read it while it is still null.
     */
    private AutoUpgException restartException;
    /**
     * Filled once in the constructor with one language key or error constant per role, and
     * read-only afterwards.
     */
    private final Map<MsgKey, String> msgMap = new HashMap<>();
    private final Database db;
    private final Stage stage;

    private enum MsgKey {
        START,
        FAIL,
        SUCCESS,
        MSG,
        DETAILS,
        ERR
    }

    public FinalRestart(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {
        this.restartStatus = PostActions.PostStatus.PENDING;
        setJobId(jobId);
        this.upgcfg = upgcfg;
        this.logger = logger;
        stage = getJob().getStage();
        db = Database.useSmartDB(logger, upgcfg, stage);

        if(upgcfg.getWorkOption() == WorkOption.normal) {
            msgMap.put(MsgKey.START, "FINAL_RESTART_START");
            msgMap.put(MsgKey.SUCCESS, "FINAL_RESTART_SUCCESS");
            msgMap.put(MsgKey.FAIL, "FINAL_RESTART_FAIL");
            msgMap.put(MsgKey.MSG, "FINAL_RESTART_MSG");
            msgMap.put(MsgKey.DETAILS, "FINAL_RESTART_DETAILS");
            msgMap.put(MsgKey.ERR, Constants.ERROR1516);
        } else {
            msgMap.put(MsgKey.START, "FINAL_PDB_RESTART_START");
            msgMap.put(MsgKey.SUCCESS, "FINAL_PDB_RESTART_SUCCESS");
            msgMap.put(MsgKey.FAIL, "FINAL_PDB_RESTART_FAIL");
            msgMap.put(MsgKey.MSG, "FINAL_PDB_RESTART_MSG");
            msgMap.put(MsgKey.DETAILS, "FINAL_PDB_RESTART_DETAILS");
            msgMap.put(MsgKey.ERR, Constants.ERROR1523);
        }
    }

    @Override
    public void executeStep() throws AutoUpgException {
        // restart only if really necessary
        if (upgcfg.getWorkOption() == WorkOption.normal) {
            // Only the normal option can skip the restart; every other option falls through to
            // restart whatever the platform or clusterware setup.
            if(Constants.IS_WINDOWS) {
                restartStatus = PostActions.PostStatus.SUCCESS;
                return;
            } else if (upgcfg.getRACInfo().isClusterwareResource()) {
                logger.info(lang.txt("RAC_NOT_RESTART"));
                StdUtil.println(lang.txt("RAC_NOT_RESTART"));
                restartStatus = PostActions.PostStatus.SUCCESS;
                return;
            }
        }
        restart();
    }

    private void restart() throws AutoUpgException {
        String sid = upgcfg.getSID();

        try {
            logger.info(lang.entxt(msgMap.get(MsgKey.START), sid));
            db.restartDB(stage);

        } catch (AutoUpgException e) {
            // The failure is logged with the original cause, but the thrown exception is rebuilt
            // from the ERR constant alone, so callers and the detail methods see only that code.
            logger.error(lang.entxt(msgMap.get(MsgKey.FAIL), sid), e, lang.txt(msgMap.get(MsgKey.FAIL), sid));
            restartStatus = PostActions.PostStatus.FAILURE;
            restartException = new AutoUpgException(msgMap.get(MsgKey.ERR));
            throw restartException;
        }

        logger.info(lang.entxt(msgMap.get(MsgKey.SUCCESS), sid), lang.txt(msgMap.get(MsgKey.SUCCESS), sid));
        restartStatus = PostActions.PostStatus.SUCCESS;
    }

    @Override
    public String getMessage() {
        return lang.entxt(msgMap.get(MsgKey.MSG));
    }

    @Override
    public String getDetails() {
        // For example, after a successful restart this yields the localized SUCCESS status name
        // and the localized NONE text in place of exception details.
        String exceptionDetails = (restartStatus == PostActions.PostStatus.FAILURE) ? restartException.toString() : lang.txt("NONE");
        return lang.txt(msgMap.get(MsgKey.DETAILS), upgcfg.getDbName(), lang.txt(restartStatus.name()), exceptionDetails);
    }

    @Override
    public String getENDetails() {
        // Mirrors getDetails but uses the English texts throughout, including the status name and
        // the NONE placeholder.
        String exceptionDetails = (restartStatus == PostActions.PostStatus.FAILURE) ? restartException.toString() : lang.entxt("NONE");
        return lang.entxt(msgMap.get(MsgKey.DETAILS), upgcfg.getDbName(), lang.entxt(restartStatus.name()), exceptionDetails);
    }
}
