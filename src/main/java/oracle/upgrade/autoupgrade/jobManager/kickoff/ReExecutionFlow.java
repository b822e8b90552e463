/*
 * Resumes jobs left from an earlier run. It first reloads saved status and progress from the first
 * config entry's status directory, then walks the global jobs table. Every job outside the
 * GRPRESTORE stage that JobsMonitor does not report as successful gets a new dispatcher, is reset
 * to PREPARING/FINISHED, scheduled, and stored in the shared jobs map by lowercased SID. Once all
 * jobs are handled, the monitor's shutdown check runs.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

class ReExecutionFlow extends AbstractFlow {

    private final Language lang = Language.getInstance();

    private final Map<String, AbstractJob> jobs;

    private final ScheduledExecutorService scheduler;

    private final UpgLogger logger;

    ReExecutionFlow(UpgLogger logger, ScheduledExecutorService scheduler,
                            Map<String, AbstractJob> jobs)
    {
        super(logger);
        this.logger    = logger;
        this.scheduler = scheduler;
        this.jobs      = jobs;
    }

    @Override
    void executeWorkFlow() {
        // Only the first config entry's status directory is used; an empty entry list makes get(0)
        // throw.
        String statusDir = Settings.getInstance()
                .getUpgradeConfigEntries().get(0).path(Directories.STATUS_DIR.name());

        ProgressStatusRecovery recovery = new ProgressStatusRecovery(statusDir,logger);
        // Runs before the loop so the restored status and progress are in place when jobs resume.
        recovery.recoverStatus();

        long seconds;

        for(Map.Entry< Integer , Job > e : AutoUpgMain.jobsTable.entrySet()) {

            Job pJob = e.getValue();

            UpgradeConfig uc = Settings.getInstance().findUpgradeConfigFromSID(pJob.getDbname() );

            // Jobs in the GRPRESTORE stage are neither resumed nor logged.
            if ( pJob.getStage() == Stage.GRPRESTORE )
                continue;

            if ( JobsMonitor.checkForSuccessfulJob(pJob) == false ) {

                seconds = calculateJobStartTime(pJob);

                // Create the job logger and the dispatcher that will resume the job.
                UpgLogger jobLogger = Utilities.createLogger(pJob, uc);

                AutoUpgDispatcher dispatcher =
                        new AutoUpgDispatcher( uc, pJob.getJobId(), jobLogger, Settings.getInstance() );

                // Pending again, as a new job is, until its dispatcher ends it.
                pJob.setOperation(Operation.PREPARING);
                pJob.setStatus(Status.FINISHED);
                // Delay in seconds from calculateJobStartTime; zero or negative runs at once.
                dispatcher.setFuture(scheduler.schedule(dispatcher, seconds, TimeUnit.SECONDS));

                // Same key form as the first-execution flow, so both fill the map alike.
                jobs.put( uc.getSID().toLowerCase() , dispatcher );

                logger.info( lang.entxt( "JM_JOB_RESUMED" , uc.getSID() , pJob.getJobId() ) );

            } else {
                logger.info( lang.entxt( "JM_COUNTDOWN" , pJob.getJobId() ) );
            }

        }

        // Called once, after every job has been scheduled or skipped.
        JobsMonitor.getInstance().shutdownCheck();

    }
}
