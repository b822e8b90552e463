package oracle.upgrade.autoupgrade.utils.rollback;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Restores one job to its guaranteed restore point (stage GRPRESTORE): the target instance down,
 * the cluster registration and the Windows services back to the source home, the source mounted
 * from its home, the flashback, OPEN RESETLOGS, then the Data Guard settings and the files the job
 * changed. The job's entry in AutoUpgMain.restoreQueue ends FINISHED or FAILED.
 */
public class RestoreJob extends BackBone {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public RestoreJob(int jobId, UpgradeConfig uc, UpgLogger logger) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    /**
     * Runs the restore and records its result in the restore queue, the job and status.json.
     *
     * @throws AutoUpgException the failure of a step, after FAILED is recorded
     */
    public void execute() throws AutoUpgException {
        int jobId = getJob().getJobId();
        AutoUpgMain.restoreQueue.put(jobId, TaskState.RUNNING);
        updateAllFields(Stage.GRPRESTORE, Operation.EXECUTING, Status.RUNNING, lang.txt("REST_START", jobId, uc.getDbName()));
        logger.info(lang.entxt("REST_START", jobId, uc.getDbName()), lang.txt("REST_START", jobId, uc.getDbName()));
        try {
            restore(jobId);
        } catch (AutoUpgException e) {
            logger.error(lang.entxt("REST_FAILED", jobId, e.getMessage()), e, lang.txt("REST_FAILED", jobId, e.getMessage()));
            updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.ERROR, lang.txt("REST_FAILED", jobId, e.getMessage()));
            ManageStatus.getInstance().writeJsonStatus(logger, uc.getSID(), Stage.GRPRESTORE.name(), 1, e.getMessage(),
                    lang.entxt("REST_FAILED", jobId, e.getMessage()), lang.txt("MANUAL"), lang.txt("RETURN_ERROR"), true,
                    e.getMessage());
            AutoUpgMain.restoreQueue.put(jobId, TaskState.FAILED);
            throw e;
        }
        updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.FINISHED, lang.txt("REST_DONE", jobId));
        ManageStatus.getInstance().writeJsonStatus(logger, uc.getSID(), Stage.GRPRESTORE.name(), 0, null,
                lang.txt("NONE"), lang.txt("NONE"), lang.txt("RETURN_SUCCESS"), false, lang.txt("NONE"));
        AutoUpgMain.restoreQueue.put(jobId, TaskState.FINISHED);
        logger.info(lang.entxt("REST_DONE", jobId), lang.txt("REST_DONE", jobId));
    }

    private void restore(int jobId) throws AutoUpgException {
        // A job that made no restore point has nothing to go back to; the database is left alone.
        if (getJob().getGrpName(uc) == null) {
            throw new AutoUpgException(Constants.ERROR2002 + "#" + lang.entxt("REST_NO_GRP", jobId));
        }
        Database.useTarget(logger, uc, Stage.GRPRESTORE.name()).shutDownDatabase();
        Database source = Database.useSource(logger, uc, Stage.GRPRESTORE.name());
        DispatcherHelper helper = new DispatcherHelper.DispatcherHelperBuilder().db(source).uc(uc).logger(logger)
                .job(jobId).stage(Stage.GRPRESTORE.name()).build();
        if (uc.getRACInfo().isClusterwareResource()) {
            DispatcherHelperEngine.downgradeRACSource(helper);
        }
        if (Constants.IS_WINDOWS) {
            DispatcherHelperEngine.deleteService(helper);
            DispatcherHelperEngine.startServiceSource(helper);
        }
        // The source may run again after the cluster or service steps; the flashback needs it mounted.
        source.shutDownDatabase();
        ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        try {
            sql.quickSQL(null, "STARTUP MOUNT", true);
        } catch (SQLException e) {
            throw new AutoUpgException(Constants.ERROR2003 + "#" + e.getMessage(), e);
        }
        new Grp(uc, logger, jobId, true).restoreGRP(uc.isCdb() ? UpgradeConfig.ROOT : uc.getSID());
        try {
            sql.quickSQL(null, "ALTER DATABASE OPEN RESETLOGS;", true);
        } catch (SQLException e) {
            throw new AutoUpgException(Constants.ERROR2002 + "#" + e.getMessage(), e);
        }
        new RestoreDG(jobId, uc, logger).runStep();
        new PostRestore(jobId, uc, logger).runStep();
    }
}
