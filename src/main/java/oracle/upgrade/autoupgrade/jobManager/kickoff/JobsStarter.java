/*
 * Picks and runs exactly one startup flow: first execution, system restore, or re-execution of
 * existing jobs. It owns the jobs map that the first-execution and re-execution flows fill with
 * dispatchers keyed by lowercased SID. It also passes the command queue and exit command to the
 * restore flow, which hands its work to the command processor through that queue. Callers read the
 * map through getJobs after startMainFlow.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public final class JobsStarter {

    private final Language lang = Language.getInstance();

    private final Settings settings = Settings.getInstance();

    private final Map<String, AbstractJob> jobs;

    private final ScheduledExecutorService scheduler;

    private final UpgLogger logger;

    // Queue of commands passed on to the command processor
    private final BlockingQueue<String> cmdQueue;

    /**
     * Command put on the queue by the restore flow when no job qualifies for restore.
     */
    private final String exitCommand;


    public JobsStarter(ScheduledExecutorService scheduler, UpgLogger logger,
                       BlockingQueue<String> cmdQueue, String exitCommand ) {
        
        // Starts empty and gains entries only when startMainFlow runs a first or re-execution
        // flow.
        this.jobs      = new HashMap<>();
        this.scheduler = scheduler;
        this.logger    = logger;
        this.cmdQueue  = cmdQueue;
        this.exitCommand = exitCommand;
        
    }

    public void startMainFlow() {

        AbstractFlow flow;

        // The first-execution check comes first, so it wins if the restore setting is also on.
        if(settings.isFirstExecution()) {

            logger.info(lang.entxt("JS_16"));

            flow = new FirstExecutionFlow(this.logger, this.scheduler, this.jobs);

        } else if (settings.isSystemRestore()) {

            logger.info(lang.entxt("JM_10"));

            flow = new SystemRestoreFlow(this.logger, this.cmdQueue, this.exitCommand);

        } else {

            logger.info(lang.entxt("JS_17"));

            flow = new ReExecutionFlow(this.logger, this.scheduler, this.jobs);

        }

        flow.executeWorkFlow();

    }

    /**
     * Returns the live map that the flows filled, not a copy.
     */
    public Map<String, AbstractJob> getJobs() {
        return jobs;
    }
    
}
