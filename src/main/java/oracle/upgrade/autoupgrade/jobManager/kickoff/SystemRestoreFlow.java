/*
 * Restores the jobs whose ids the settings list for system restore, by feeding commands to the
 * command processor. A first pass skips unknown ids, jobs still waiting to start, and jobs whose
 * JobFlowController analysis says restore cannot continue. Each kept job is marked STOPPED/ABORTED
 * and buffered. If nothing is kept, the exit command is queued and the flow returns. Otherwise
 * each buffered job gets its status job number set and a "restore -job N" command queued, with a
 * five-second pause after each.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Status;

public class SystemRestoreFlow extends AbstractFlow {

    private final Language lang = Language.getInstance();

    private final UpgLogger logger;

    // Queue of commands passed on to the command processor
    private final BlockingQueue<String> cmdQueue;

    private final String exitCommand;

    SystemRestoreFlow(UpgLogger logger, BlockingQueue<String> cmdQueue, String exitCommand ) {
        super(logger);
        this.logger = logger;
        this.cmdQueue  = cmdQueue;
        this.exitCommand = exitCommand;
    }

    @Override
    void executeWorkFlow() {
        Settings settings = Settings.getInstance();

        logger.info(lang.entxt("JM_10"));

        // Keyed by job id, so a duplicate id in the list keeps a single entry. Being a HashMap, it
        // issues restore commands in hash order rather than list order.
        Map<Integer,Job> jobsTableBuffer = new HashMap<>();
        StringBuilder sb = new StringBuilder();

        List<Job> pending = JobsReporter.getScheduledJobs();

        for (String jobIdStr : settings.systemRestoreJobs()) {

            // A non-numeric id throws NumberFormatException out of this method.
            int jobId = Integer.parseInt(jobIdStr);

            if ( AutoUpgMain.jobsTable.containsKey(jobId) == false ) {

                logger.info(lang.entxt("JM_11", jobIdStr));
                StdUtil.errPrintln(lang.entxt("JM_11", jobIdStr));
                continue;
            }

            // Relies on Job equality to find the job among the scheduled-but-not-started jobs.
            if ( pending.contains(AutoUpgMain.jobsTable.get(jobId)) == true  ) {
                // Scheduled jobs that have not started are skipped
                logger.info(lang.entxt("JM_14", jobIdStr));
                StdUtil.errPrintln(lang.entxt("JM_14", jobIdStr));
                continue;
            }

            Job pJob = AutoUpgMain.jobsTable.get(jobId);

            if ( !jobCanRestore(pJob)) {
                continue;
            }


            pJob.setOperation(Operation.STOPPED);
            pJob.setStatus(Status.ABORTED);
            // Builds the id list for the log line, for example "3,5,".
            sb.append(jobId).append(",");
            jobsTableBuffer.put(jobId,pJob);
        }


        if (jobsTableBuffer.size() == 0) {
            logger.info(lang.entxt("JM_12"));
            StdUtil.errPrintln(lang.entxt("JM_12"));
            try {
                // Queues the exit command so the command processor ends when there is nothing to
                // restore.
                cmdQueue.put(exitCommand);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            }
            return;
        }

        ManageStatus manageStatus = ManageStatus.getInstance();

        // Safe because the buffer is non-empty, so at least one id and comma were appended; "3,5,"
        // becomes "3,5".
        sb.deleteCharAt(sb.length()-1);
        logger.info(lang.entxt("JM_13", sb.toString()));

        for (Map.Entry<Integer, Job> entry : jobsTableBuffer.entrySet()) {

            try {

                UpgradeConfig uc =
                        Settings.getInstance().findUpgradeConfigFromSID(
                                entry.getValue().getDbname());

                logger.info(lang.entxt("REST_START", entry.getKey(), uc.getDbName()),
                            lang.txt ("REST_START", entry.getKey(), uc.getDbName())
                           );

                // The status job number is set before the command is queued.
                manageStatus.setJobNo(uc.getSID(), entry.getKey());

                // For job 12 this yields "restore -job 12".
                String cmd = String.format("restore -job %d", entry.getKey());

                logger.info(cmd);

                cmdQueue.put(cmd);

                // Waits 5 seconds after every queued command, including the last.
                TimeUnit.SECONDS.sleep(5);

            } catch (InterruptedException ie) {
                logger.error(ie.getMessage(), ie);
                // Restores the interrupt flag and moves on to the next buffered job.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Builds a JobFlowController for the job with a null third argument, runs its restore
     * analysis, and returns whether it allows continuing.
     */
    private boolean jobCanRestore ( Job job ) {
        Settings.getInstance().findUpgradeConfigFromSID(
                job.getDbname());

        JobFlowController jobFlowController =
                new JobFlowController(job.getJobId(), logger, null);
        jobFlowController.analyzeRestore();
        return(jobFlowController.canContinue());
    }

}
