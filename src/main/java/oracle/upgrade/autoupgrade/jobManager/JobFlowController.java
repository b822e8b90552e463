package oracle.upgrade.autoupgrade.jobManager;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;

/**
 * Decides whether a job may be restored now: it must not be waiting or running (its dispatcher,
 * when it has one in this run, is over), nor be restored already, and it must hold a guaranteed
 * restore point. A refusal is logged and printed with its reason.
 */
public class JobFlowController {

    private final Language lang = Language.getInstance();
    private final int jobId;
    private final UpgLogger logger;
    private final AbstractJob dispatcher;
    private boolean canContinue;

    /** @param dispatcher the job's dispatcher in this run, or null */
    public JobFlowController(int jobId, UpgLogger logger, AbstractJob dispatcher) {
        this.jobId = jobId;
        this.logger = logger;
        this.dispatcher = dispatcher;
    }

    public void analyzeRestore() {
        Job job = AutoUpgMain.jobsTable.get(jobId);
        String reason = null;
        if (dispatcher != null && dispatcher.isActive()) {
            reason = "JFC_JOB_ACTIVE";
        } else if (AutoUpgMain.restoreQueue.get(jobId) == TaskState.RUNNING) {
            reason = "JFC_JOB_RESTORING";
        } else if (job.getGrpName(Settings.getInstance().findUpgradeConfigFromSID(job.getDbname())) == null) {
            reason = "JFC_NO_GRP";
        }
        canContinue = reason == null;
        if (!canContinue) {
            logger.info(lang.entxt(reason, jobId));
            StdUtil.errPrintln(lang.txt(reason, jobId));
        }
    }

    public boolean canContinue() {
        return canContinue;
    }
}
