/*
 * Builds the ordered stage queue for a full deploy job and hands it, with an ExecutionWrapper, to
 * DeployModeHelper, which exec and killJob then drive. Two candidate flows are first trimmed by
 * work option. One of them is then chosen by whether restoration is on. sameverpdb instead gets a
 * fixed two-stage queue. Options not matched in the second switch leave the queue empty.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployModeHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DeployDBS extends BackBone implements IExecuteTask {

    private final DeployModeHelper dpe;

    public DeployDBS(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgChecks auto,
                     AutoUpgrade autoUpgrade) {
        this.setJobId(jobId);
        Language lang = Language.getInstance();
        // Flow used when restoration is on. It differs from noBackupFlow only by its leading GRP
        // stage.
        List<String> backupFlow = new ArrayList<>(Arrays.asList(Stage.GRP.name(),
                Stage.PREUPGRADE.name(), Stage.PRECHECKS.name(), Stage.PREFIXUPS.name(),
                Stage.DRAIN.name(), Stage.DBUPGRADE.name(), Stage.NONCDBTOPDBXY.name(),
                Stage.POSTCHECKS.name(), Stage.POSTFIXUPS.name(), Stage.POSTUPGRADE.name(),
                Stage.NONCDBTOPDB.name(), Stage.SYSUPDATES.name()));
        List<String> noBackupFlow = new ArrayList<>(Arrays.asList(
                Stage.PREUPGRADE.name(), Stage.PRECHECKS.name(), Stage.PREFIXUPS.name(),
                Stage.DRAIN.name(), Stage.DBUPGRADE.name(), Stage.NONCDBTOPDBXY.name(),
                Stage.POSTCHECKS.name(), Stage.POSTFIXUPS.name(), Stage.POSTUPGRADE.name(),
                Stage.NONCDBTOPDB.name(), Stage.SYSUPDATES.name()));

        WorkOption workOption = uc.getWorkOption();
        // Drops the stages that do not apply to the option. List.remove deletes the first matching
        // name and leaves the list unchanged when the name is absent. For example, normal removes
        // both NONCDBTOPDB stages, leaving backupFlow with ten stages from GRP through SYSUPDATES.
        switch (uc.getWorkOption()) {
            case normal:
                backupFlow.remove(Stage.NONCDBTOPDBXY.name());
                backupFlow.remove(Stage.NONCDBTOPDB.name());
                noBackupFlow.remove(Stage.NONCDBTOPDBXY.name());
                noBackupFlow.remove(Stage.NONCDBTOPDB.name());
                break;
            case noncdb20:
                backupFlow.remove(Stage.NONCDBTOPDB.name());
                noBackupFlow.remove(Stage.NONCDBTOPDB.name());
                break;
            case unplugPlug:
                backupFlow.remove(Stage.NONCDBTOPDB.name());
                noBackupFlow.remove(Stage.NONCDBTOPDB.name());
                break;
            case noncdb2pdb:
                backupFlow.remove(Stage.NONCDBTOPDBXY.name());
                noBackupFlow.remove(Stage.NONCDBTOPDBXY.name());
                break;
            case sameverpdb:
                backupFlow.remove(Stage.NONCDBTOPDBXY.name());
                backupFlow.remove(Stage.PRECHECKS.name());
                backupFlow.remove(Stage.PREFIXUPS.name());
                noBackupFlow.remove(Stage.NONCDBTOPDBXY.name());
                noBackupFlow.remove(Stage.PRECHECKS.name());
                noBackupFlow.remove(Stage.PREFIXUPS.name());
                break;
            default:
                break;
        }

        Queue<String> queue = new LinkedList<>();

        // noncdb20 has no break, so after logging DD_M1 it falls through and gets the same
        // restoration-dependent queue as normal and noncdb2pdb.
        switch (workOption) {
            case noncdb20:
                logger.info(lang.entxt("DD_M1", uc.getSID()), lang.txt("DD_M1", uc.getSID()));
            case normal:
            case noncdb2pdb:
                // With restoration on, the queue starts with GRP. Otherwise it takes noBackupFlow
                // and logs RJ_JOB_DB_IS_SE for an SE edition, or RJ_JOB_DB_NO_BACKUP for any other
                // edition.
                if (uc.isRestoration()) {
                    queue.addAll(backupFlow);
                } else {
                    queue.addAll(noBackupFlow);
                    if (uc.getDbEdition() == DbEdition.SE) {
                        logger.info(lang.entxt("RJ_JOB_DB_IS_SE", uc.getSID()), lang.txt("RJ_JOB_DB_IS_SE", uc.getSID()));
                    } else {

                        logger.info(lang.entxt("RJ_JOB_DB_NO_BACKUP", uc.getSID()), lang.txt("RJ_JOB_DB_NO_BACKUP", uc.getSID()));
                    }
                }
                break;
            case unplugPlug:
                // unplugPlug always takes noBackupFlow, whatever isRestoration returns, and logs
                // nothing.
                queue.addAll(noBackupFlow);
                break;
            case sameverpdb:
                // sameverpdb queues just these two stages, in this order, rather than either
                // trimmed flow.
                queue.add(Stage.NONCDBTOPDB.toString());
                queue.add(Stage.SYSUPDATES.toString());
                break;
            // Any other option leaves the queue empty.
            default:
                break;
        }
        // The wrapper is built after the queue is final and gets the same config, logger and job
        // id as the helper.
        ExecutionWrapper wrapper = new ExecutionWrapper(uc, logger, jobId, auto, autoUpgrade);
        this.dpe = new DeployModeHelper(uc, jobId, logger, queue, wrapper);
    }

    @Override
    public void exec() throws AutoUpgException {
        this.dpe.executeDeploy();
    }

    /**
     * Kills the job individually
     */
    public void killJob() throws AutoUpgException {
        this.dpe.killStage();
    }
}
