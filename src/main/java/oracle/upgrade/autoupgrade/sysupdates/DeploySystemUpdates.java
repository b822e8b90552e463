package oracle.upgrade.autoupgrade.sysupdates;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.StageSysUpdatesProgress;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * SYSUPDATES of DEPLOY: the registrations of the database move to the target home, which it now
 * runs from: for a clusterware database the srvctl registration (StartupRACTarget), on Windows
 * the target service is started. The helpers call it without apply, so it keeps its own stage
 * status, progress and status.json.
 */
public class DeploySystemUpdates extends BackBone {

    private final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    protected final UpgLogger logger;
    private volatile boolean stopRequested;

    public DeploySystemUpdates(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    public void execute() throws AutoUpgException {
        updateAllFields(Stage.SYSUPDATES, Operation.EXECUTING, Status.RUNNING, "");
        logger.info(lang.entxt("SYSUPDATES_START", uc.getSID()), lang.txt("SYSUPDATES_START", uc.getSID()));
        progress(0, "");
        DispatcherHelper helper = new DispatcherHelper.DispatcherHelperBuilder()
                .db(Database.useTarget(logger, uc, Stage.SYSUPDATES.name())).uc(uc).logger(logger)
                .job(getJob().getJobId()).stage(Stage.SYSUPDATES.name()).build();
        try {
            if (uc.getRACInfo().isClusterwareResource()) {
                checkStop();
                removeJobContext(RollBackList.RAC_IN_TARGET.name());
                DispatcherHelperEngine.startRACTarget(helper);
                // StartupRACTarget only reports its srvctl failures; RAC_IN_TARGET says the start worked.
                if (!getJobContext(RollBackList.RAC_IN_TARGET.name()).isPresent()) {
                    throw new AutoUpgException(Constants.ERROR3105 + "#" + lang.entxt("ERROR3105.CAUSE"));
                }
            }
            if (Constants.IS_WINDOWS && hasTargetService()) {
                checkStop();
                DispatcherHelperEngine.startService(helper);
            }
        } catch (AutoUpgException e) {
            String msg = lang.entxt("SYSUPDATES_FAILED", uc.getSID(), e.getMessage());
            logger.error(msg, e, lang.txt("SYSUPDATES_FAILED", uc.getSID(), e.getMessage()));
            progress(0, msg);
            ManageStatus.getInstance().writeJsonStatus(logger, uc.getSID(), Stage.SYSUPDATES.name(), 1, e.getMessage(),
                    msg, lang.txt("MANUAL"), lang.txt("RETURN_ERROR"), true, e.getMessage());
            updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.ERROR, msg);
            throw e;
        }
        progress(100, "");
        ManageStatus.getInstance().writeJsonStatus(logger, uc.getSID(), Stage.SYSUPDATES.name(), 0, null,
                lang.txt("NONE"), lang.txt("NONE"), lang.txt("RETURN_SUCCESS"), false, lang.txt("NONE"));
        updateAllFields(Stage.SYSUPDATES, Operation.EXECUTING, Status.FINISHED, "");
        logger.info(lang.entxt("SYSUPDATES_DONE", uc.getSID()), lang.txt("SYSUPDATES_DONE", uc.getSID()));
    }

    /**
     * The target home holds a service of the SID: in DEPLOY the drain makes it for the work options
     * that need an upgrade service.
     */
    protected boolean hasTargetService() {
        return uc.getWorkOption().requiresUpgradeService();
    }

    /** Stops the stage before its next step; a step already running ends first. */
    public void stopNow() {
        logger.info(lang.entxt("SYSUPDATES_STOP", uc.getSID()));
        stopRequested = true;
    }

    private void checkStop() throws JobAbortRequest {
        if (stopRequested) {
            throw new JobAbortRequest();
        }
    }

    private void progress(int percent, String info) {
        AutoJobProgress job = (AutoJobProgress) ManageStatus.getInstance().getManageProgress().getProgress().getJob(uc.getSID());
        if (job != null && job.getStageProgress(Stage.SYSUPDATES.name()) != null) {
            ((StageSysUpdatesProgress) job.getStageProgress(Stage.SYSUPDATES.name())).update(percent, info);
        }
    }
}
