/*
 * Runs one job on the scheduler and records how it ended. run builds a DispatcherExecuteContext
 * whose check and upgrade stages share one message queue, then runs its stages. abort can arrive
 * from another thread at any moment. The volatile flags started, aborted and ctx let it either
 * cancel a job that has not begun or kill the context of one that runs.
 */
package oracle.upgrade.autoupgrade.dispatcher;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherExecuteContext;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherOSHelper;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Runs one job on the scheduler: the stages of the run's deploy mode through
 * DispatcherExecuteContext. The job ends STOPPED and FINISHED, ERROR with the failure as its
 * message, or ABORTED; then the job monitor checks whether the run is over.
 */
public class AutoUpgDispatcher extends AbstractJob {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private volatile DispatcherExecuteContext ctx;
    private volatile boolean started;
    private volatile boolean aborted;

    public AutoUpgDispatcher(UpgradeConfig uc, int jobId, UpgLogger logger, Settings settings) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void run() {
        // started is set before aborted is read, while abort sets aborted before it reads started,
        // so at least one of the two sees the other.
        started = true;
        if (aborted) {
            return;
        }
        int jobId = getJob().getJobId();
        try {
            BlockingQueue<String> queue = new LinkedBlockingQueue<>();
            ctx = new DispatcherExecuteContext(uc, jobId, logger, new AutoUpgChecks(uc, logger, jobId, queue),
                    new AutoUpgrade(uc, logger, jobId, queue));
            ctx.executeDispatcher();
            // executeDispatcher may return normally after killCtx, so aborted is read again;
            // otherwise a killed job would end FINISHED.
            if (aborted) {
                throw new JobAbortRequest();
            }
            updateOperationAndStatusAndMessage(Operation.STOPPED, Status.FINISHED, getJob().getMessage());
            AutoJobProgress progress = (AutoJobProgress) ManageProgress.getInstance().getProgress().getJob(uc.getSID());
            if (progress != null) {
                progress.setJobDone();
            }
            DispatcherOSHelper.writeStageSummary(jobId, logger);
            logger.info(lang.entxt("DISPATCHER_JOB_DONE", jobId, uc.getSID()), lang.txt("DISPATCHER_JOB_DONE", jobId, uc.getSID()));
        } catch (Exception e) {
            // A set flag or a JobAbortRequest from a stage ends ABORTED with a fixed message; any
            // other exception ends ERROR with its message, or with toString when the message is
            // null.
            boolean stop = aborted || e instanceof JobAbortRequest;
            String msg = stop ? lang.txt("DISPATCHER_JOB_ABORTED", jobId) : e.getMessage() != null ? e.getMessage() : e.toString();
            logger.error(lang.entxt("DISPATCHER_JOB_FAILED", jobId, uc.getSID(), msg), e);
            updateOperationAndStatusAndMessage(Operation.STOPPED, stop ? Status.ABORTED : Status.ERROR, msg);
        } finally {
            // This runs on success, failure and abort alike, so the monitor always learns that
            // this job is over.
            JobsMonitor.getInstance().shutdownCheck();
        }
    }

    @Override
    public void abort() throws AutoUpgException {
        aborted = true;
        // cancel(false) succeeds only if run never began, so abort records ABORTED itself and does
        // the shutdown check that run would have done.
        if (!started && getFuture().cancel(false)) {
            updateOperationAndStatusAndMessage(Operation.STOPPED, Status.ABORTED, lang.txt("DISPATCHER_JOB_ABORTED", getJob().getJobId()));
            JobsMonitor.getInstance().shutdownCheck();
            return;
        }
        try {
            if (ctx != null) {
                ctx.killCtx();
            }
        } catch (AutoUpgException e) {
            // When the kill fails, aborted is cleared, so the running job keeps its own final
            // status and the caller gets the exception.
            aborted = false;
            throw e;
        }
    }
}
