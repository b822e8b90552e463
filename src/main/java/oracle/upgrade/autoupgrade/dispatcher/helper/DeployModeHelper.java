/*
 * Runs a deploy job's stages in a fixed order and resumes after the stages that already finished.
 * On a resumed Windows job it first brings up the service that the recorded stage needs.
 * cleanLinkedHashMap then prunes finished stages, and each remaining stage runs only if its map
 * entry is NOT_STARTED. Stages run through apply or apply2, so a kill stops the job between
 * stages. The order comes from this code, not from the queue, and a stage absent from the queue is
 * skipped.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * It's responsible to operate the AutoUpgrade in DEPLOY MODE,
 * In other words it will run all the required steps to modify the target/source
 * HOME and database.
 *
 */
public class DeployModeHelper extends AbstractHelper {

    private final DispatcherHelper dispatcherHelper;
    
    public DeployModeHelper(UpgradeConfig uc, int jobId, UpgLogger logger, Queue<String> queue, ExecutionWrapper wrapper) {
        super(jobId, logger, uc, queue, wrapper);
        Database dbn = Database.useSource(logger, uc, getJob().getStageName());
        this.dispatcherHelper = new DispatcherHelper.DispatcherHelperBuilder()
                .db(dbn)
                .uc(uc)
                .logger(logger)
                .job(getJob().getJobId())
                .build();
    }

    /**
     * Runs every deploy stage that has not finished yet.
     *
     * @throws AutoUpgException
     */
    public void executeDeploy() throws AutoUpgException {
        // Only resumed Windows jobs do this. Before DRAIN the source service is started again;
        // from DBUPGRADE up to, but not including, NONCDBTOPDB the upgrade-mode service is created
        // again when the work option requires it.
        if ((initialStage != Stage.SETUP) && Constants.IS_WINDOWS) {
            if (getJob().getStage().getVal() < Stage.DRAIN.getVal()) {
                DispUtils.startWindowsService(database, uc, logger, getJob().getJobId());
            } else if ((getJob().getStage().getVal() >= Stage.DBUPGRADE.getVal())
                    && (getJob().getStage().getVal() < Stage.NONCDBTOPDB.getVal())
                    && uc.getWorkOption().requiresUpgradeService()) {
                DispUtils.createWindowsService(database, uc, logger, getJob().getJobId());
            }
        }
        cleanLinkedHashMap();
        // get returns null for a stage not in the queue, so that stage is skipped; the same holds
        // for every check below.
        if (linkedHashMap.get(Stage.GRP) == StageStatus.NOT_STARTED) {
            updateStage(Stage.GRP);
            execHelper2 = () -> wrapper.executeGRP();
            apply2(Stage.GRP, execHelper2);
        }
        if (linkedHashMap.get(Stage.PREUPGRADE) == StageStatus.NOT_STARTED) {
            execHelper2 = () -> wrapper.executePreupgrade();
            updateStage(Stage.PREUPGRADE);
            apply2(Stage.PREUPGRADE, execHelper2);
        }
        if (linkedHashMap.get(Stage.PRECHECKS) == StageStatus.NOT_STARTED) {
            updateStage(Stage.PRECHECKS);
            execHelper = s -> wrapper.executeDbChecks(s);
            apply(Stage.PRECHECKS, execHelper);
        }
        if (linkedHashMap.get(Stage.PREFIXUPS) == StageStatus.NOT_STARTED) {
            updateStage(Stage.PREFIXUPS);
            execHelper = st -> wrapper.executeFixups(st);
            apply(Stage.PREFIXUPS, execHelper);
        }
        if (linkedHashMap.get(Stage.DRAIN) == StageStatus.NOT_STARTED) {
            updateStage(Stage.DRAIN);
            execHelper2 = () -> wrapper.executeDrain();
            apply2(Stage.DRAIN, execHelper2);
        }
        if (linkedHashMap.get(Stage.DBUPGRADE) == StageStatus.NOT_STARTED) {
            wrapperUpgrade();
        }
        // NONCDBTOPDBXY runs right after the upgrade and before postchecks, while NONCDBTOPDB runs
        // after postupgrade; both call executeNonCDBToPDB with their own stage.
        if (linkedHashMap.get(Stage.NONCDBTOPDBXY) == StageStatus.NOT_STARTED) {
            updateStage(Stage.NONCDBTOPDBXY);
            apply(Stage.NONCDBTOPDBXY, (Stage stage) -> wrapper.executeNonCDBToPDB(stage));
        }
        if (linkedHashMap.get(Stage.POSTCHECKS) == StageStatus.NOT_STARTED) {
            wrapperPostChecks();
        }
        if (linkedHashMap.get(Stage.POSTFIXUPS) == StageStatus.NOT_STARTED) {
            wrapperPostFixups();
        }
        if (linkedHashMap.get(Stage.POSTUPGRADE) == StageStatus.NOT_STARTED) {
            updateStage(Stage.POSTUPGRADE);
            execHelper2 = () -> wrapper.executePostUpgrade();
            apply2(Stage.POSTUPGRADE, execHelper2);
        }
        if (linkedHashMap.get(Stage.NONCDBTOPDB) == StageStatus.NOT_STARTED) {
            updateStage(Stage.NONCDBTOPDB);
            apply(Stage.NONCDBTOPDB, (Stage stage) -> wrapper.executeNonCDBToPDB(stage));
        }
        // SYSUPDATES does not go through apply. It checks the kill flag itself but records no
        // RUNNING or FINISHED status, and its map entry stays NOT_STARTED.
        if (linkedHashMap.get(Stage.SYSUPDATES) == StageStatus.NOT_STARTED) {
            updateStage(Stage.SYSUPDATES);
            checkKilled();
            wrapper.executeSystemUpdates();
        }

        // Records FINISHED against the job's current stage, with the dispatcher-finished text for
        // this SID.
        updateAllFields(getJob().getStage(), Operation.EXECUTING, Status.FINISHED, lang.txt("DISPATCHER_FINISHED", uc.getSID()));
        updateMessage(lang.entxt("FINISH_JOB", getJob().getStageName()));
        logger.info(lang.entxt("DISPATCHER_FINISHED", uc.getSID()));
    }
}
