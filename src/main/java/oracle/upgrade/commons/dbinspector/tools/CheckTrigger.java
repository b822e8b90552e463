/*
 * Runs one check against one container as a Callable and keeps the shared progress up to date.
 * call marks the check as running and puts a STARTED placeholder gear into the shared queue under
 * the container name. It then runs presentInDb and logs the outcome: passed, failed or runtime
 * error. Failures and errors are recorded in the job progress. Finally the placeholder is replaced
 * with the finished gear and the shared latch is counted down, so anyone waiting on the latch then
 * finds that check's result in the queue.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.concurrent.Callable;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.StagePrecheckProgress;
import oracle.upgrade.commons.pojos.WLatch;

public class CheckTrigger implements Callable<ResultGear> {


    private final Language lang = Language.getInstance();


    private final Check check;
    private final String oh;
    private final String conName;
    private final UpgLogger localLogger;
    private final JobProgress jobProgress;
    private final WLatch latch;
    /**
     * Shared between triggers and keyed by container name; each key holds the gears for that
     * container's checks.
     */
    private final Multimap<String, ResultGear> checksQueue;

    public CheckTrigger(Check check, String oh, String conName, JobProgress jobProgress, WLatch latch, Multimap<String, ResultGear> checksQueue) {
        this.check = check;
        this.oh = oh;
        this.conName = conName;
        this.localLogger = check.getLogger();
        this.jobProgress = jobProgress;
        this.latch = latch;
        this.checksQueue = checksQueue;
    }


    @Override
    public ResultGear call() {
        String checkResultMsg;
        // jobProgress may be null; in that case every progress update in this method is skipped.
        if (jobProgress != null) {
            jobProgress.updatePDBChecksRun(conName, check.getCheckName(), StagePrecheckProgress.CHECK_RUNNING, "");
        }
        ResultGear pendingGear = new ResultGear(conName, check.getCheckName(), "STARTED");
        // The placeholder stays in the queue while the check runs, so its STARTED state can be
        // seen.
        checksQueue.put(conName, pendingGear);
        try {
            long checkExecutionStart = System.currentTimeMillis();
            ResultGear statusGear;
            try {
                // Check runner
                localLogger.info(lang.entxt("DBUI_CHECK_RUN_START", check.getCheckName(), conName));
                statusGear = check.presentInDb(oh, conName);
            } catch (Exception e) {
                localLogger.error(lang.entxt("DBUI_CHECK_ERROR", check.getCheckName(), conName), e);
                // When presentInDb throws, the placeholder that is already queued is reused and
                // marked as errored, so no swap is needed further down.
                statusGear = pendingGear;
                statusGear.setExecutionError(e,checkExecutionStart);
            }

            // Runtime errors are recorded apart from failures; a check that ran without succeeding
            // is counted as failed.
            if (statusGear.isExecutionError()) {
                checkResultMsg = lang.entxt("DBUI_RUNTIME_ERR");
                localLogger.error(lang.entxt("DBUI_XXCHECK", conName, check.getCheckName(), check.getSeverity(), statusGear.getErrorMessage()));
                if (jobProgress != null) {
                    jobProgress.addCheckWithError(conName, check.getCheckName(), "");
                }
            } else {
                checkResultMsg = statusGear.isSuccessful() ? lang.entxt("DBUI_CHECK_PASSED") : lang.entxt("DBUI_CHECK_NOT_PASSED");
                if (!statusGear.isSuccessful() && jobProgress != null) {
                    jobProgress.addCheckFailed(conName, check.getCheckName(), "");
                }
            }
            localLogger.info(lang.entxt("DBUI_CHECK_RUN_FINISH", check.getCheckName(), conName, checkResultMsg));
            // On the error path this changes the queued placeholder itself from STARTED to
            // FINISHED.
            statusGear.setStatus("FINISHED");
            if (jobProgress != null) {
                jobProgress.updatePDBChecksRun(conName, check.getCheckName(), StagePrecheckProgress.CHECK_COMPLETED, "");
            }
            // This is a reference comparison. It is true only when presentInDb returned its own
            // gear, which then takes the placeholder's slot.
            if (pendingGear != statusGear) {
                checksQueue.remove(conName, pendingGear);
                checksQueue.put(conName, statusGear);
            }
            return statusGear;
        } finally {
            // Counted down last, once the finished gear has replaced the placeholder, so latch
            // waiters collect finished results; in finally, so they are released whatever happens.
            latch.countDown();
        }
    }

    @Override
    public String toString() {
        // Joins the container name and the check name with a pipe.
        return conName + "|" + check.getCheckName();
    }

    public String getConName() {
        return conName;
    }

    public Check getCheck() {
        return check;
    }
}
