/*
 * Checks that a job left stopped in ERROR at DBUPGRADE by an earlier run keeps the next run alive
 * after ReExecutionFlow resumes it. The test gives job 100 its paths and puts it alone in the
 * static jobsTable. It then occupies the scheduler's single thread, so no work handed to that
 * scheduler can run. It resumes the job and starts JobsMonitor with a command queue. An empty
 * queue afterwards means the monitor did not send "exit" while the resumed job's work was still
 * waiting.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsFixture;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * A failed job of the previous run as the next run resumes it.
 */
class ReExecutionFlowTest {

    @TempDir
    Path dir;

    @Test
    void aResumedJobKeepsTheRunGoingUntilItsDispatcherHasRun() throws Exception {
        UpgradeConfig uc = new UpgradeConfig(new HashMap<>(Map.of("sid", "emp", "log_dir", dir.resolve("emp").toString())));
        Settings settings = SettingsFixture.install(DeployMode.DEPLOY, dir.toString(), uc);
        JmUtils.addPaths(uc, 100, settings);
        Files.createDirectories(Paths.get(uc.path(Directories.STATUS_DIR.name())));
        Job job = new Job(100, "emp");
        job.setStage(Stage.DBUPGRADE);
        job.setOperation(Operation.STOPPED);
        job.setStatus(Status.ERROR);
        job.setStartTime(LocalDateTime.now());
        // jobsTable is static and shared, so it is cleared to make job 100 the only job the flow
        // and the monitor can see.
        AutoUpgMain.jobsTable.clear();
        AutoUpgMain.jobsTable.put(100, job);
        // The scheduler's only thread is busy until the monitor has started.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // Nothing in the test counts this latch down, so the task holds the thread until
        // shutdownNow interrupts it in the finally block.
        CountDownLatch hold = new CountDownLatch(1);
        scheduler.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when shutdownNow interrupted the
                // waiting thread.
                Thread.currentThread().interrupt();
            }
        });
        BlockingQueue<String> cmdQueue = new LinkedBlockingQueue<>();
        try {
            new ReExecutionFlow(settings.getLogger(), scheduler, new HashMap<>()).executeWorkFlow();
            // "exit" is the command the monitor would put on cmdQueue to end the run.
            JobsMonitor.getInstance().start(scheduler, cmdQueue, "exit");
            // Checked right after start returns: no command may have been queued yet.
            assertEquals(List.of(), List.copyOf(cmdQueue));
        } finally {
            // Interrupts the held task and drops whatever the flow scheduled, so no thread
            // outlives the test.
            scheduler.shutdownNow();
        }
    }
}
