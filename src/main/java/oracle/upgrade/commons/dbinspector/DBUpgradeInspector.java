/*
 * Coordinates one database's inspection runs. executeChecks asks a ChecksRunnerFactory for CDB or
 * non-CDB check triggers, sizes the shared latch to their count, computes a thread count and hands
 * the triggers to a ChecksExecutor. executeFixups builds a FixUpsRunnerFactory with CDB or non-CDB
 * mutexes and runs the fix-ups it selects. Both runs share the latch, the totalJobs counter and
 * per-stage temporary loggers, which are cleared before and after each run. A one-count gossip
 * latch lets callers poll canGossipStart until setup finishes, and stopNow sets a volatile flag,
 * shuts down the database's executor and forwards the stop to both factories.
 */
package oracle.upgrade.commons.dbinspector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.collect.SyncMultimapLinkedList;
import oracle.upgrade.commons.dbinspector.orchestration.exec.checks.ChecksExecutor;
import oracle.upgrade.commons.dbinspector.orchestration.exec.fixups.FixUpsRunner;
import oracle.upgrade.commons.dbinspector.orchestration.factory.ChecksRunnerFactory;
import oracle.upgrade.commons.dbinspector.orchestration.factory.FixUpsRunnerFactory;
import oracle.upgrade.commons.dbinspector.orchestration.threads.ChecksCalculator;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.CDBMutex;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.NonCDBMutex;
import oracle.upgrade.commons.dbinspector.tools.CheckTrigger;
import oracle.upgrade.commons.dbinspector.tools.ChecksSet;
import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

public class DBUpgradeInspector implements Stoppable {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final File beforeUpgPFile, duringUpgPFile, afterUpgPFile;
    private final String tempDir;
    /* temporary loggers, created and cleaned up per stage */
    private final Map<String, UpgLogger> tmpLogs = new HashMap<>();
    private final ChecksSet checksSet;
    /**
     * Passed to the checks factory; callers read it back through getChecksQueue.
     */
    private final Multimap<String, ResultGear> checksQueue = SyncMultimapLinkedList.create();
    /**
     * Passed to the fix-ups factory and exposed unchanged by getFixupsQueue.
     */
    private final Multimap<String, FixupResult> fixupsQueue = SyncMultimapLinkedList.create();
    private final SteadyData steadyData;
    private final JobProgress progress;
    /**
     * Handed to each ChecksExecutor and returned as-is by getChecksWithRuntimeErrors.
     */
    private final List<ResultGear> checksWithRuntimeErrors = new ArrayList<>();
    /**
     * Shared by check and fix-up runs: executeChecks resets it to the number of check triggers,
     * FixUpsRunner and the fix-ups factory receive it, and stopNow, getLatch and getPendingTasks
     * all return or log this same object.
     */
    private final WLatch latch = WLatch.newInstance();
    private final String failedChecksLogName;
    /**
     * Set from the latch count in executeChecks and passed to both ChecksExecutor and
     * FixUpsRunner; executeFixups does not reset it.
     */
    private final AtomicLong totalJobs = new AtomicLong(0);
    private String logsBase;
    
    /**
     * Released once the checks or fixups have been set up.
     */
    private final WLatch gossipLatch = WLatch.newInstance(1);
    /**
     * Volatile so that a stopNow call from another thread is seen by the flag checks at the start
     * of executeChecks and executeFixups.
     */
    private volatile boolean stopNow = false;

    /**
     * Each factory is replaced on every run and stays null until the first one, which is why
     * stopNow tests for null before forwarding the stop.
     */
    private ChecksRunnerFactory checksRunnerFactory = null;
    private FixUpsRunnerFactory fixUpsRunnerFactory = null;

    DBUpgradeInspector(DBUIBuilder builder) {
        checksSet = builder.getChecksSet();
        progress = builder.getJobProgress();
        uc = builder.getUc();
        logger = builder.getLogger();
        beforeUpgPFile = builder.getBeforeUpgPFile();
        duringUpgPFile = builder.getDuringUpgPFile();
        afterUpgPFile = builder.getAfterUpgPFile();
        tempDir = builder.getTempDir();
        logsBase = builder.getLogsBase();
        steadyData = builder.getSteadyData();
        failedChecksLogName = builder.getFailedChecksLogName();
    }

    /**
     * Runs the checks for all the containers, possibly concurrently, using temporary
     * loggers that are cleaned up at the end.
     *
     * @param checklist the fixups per containers
     * @return the check results, or an empty map if the execution has been stopped
     */
    public final Map<String, List<CheckResult>> executeChecks(Map<String, List<FxEntry>> checklist, Stage stage) throws InterruptedException {
        // Loggers are cleared before the stop check, so even a stopped run leaves tmpLogs empty.
        Utilities.cleanUpTempLoggers(tmpLogs);
        // If the execution has been stopped, return now.
        if (stopNow) {
            return new HashMap<>();
        } 
        try {
            tmpLogs.putAll(Utilities.createTmpLoggers(stage.name(), uc, logsBase, logger, stage));
            checksRunnerFactory = new ChecksRunnerFactory(
                tmpLogs, uc,
                beforeUpgPFile, duringUpgPFile, afterUpgPFile,
                steadyData, tempDir, progress,
                latch, checksQueue, checksSet,
                stage, logger, checklist);
            List<CheckTrigger> listOfChecks = new ArrayList<>();
            // The configuration decides which trigger list is built; the map passed in goes to the
            // factory constructor in both cases.
            if (uc.isCdb()) {
                listOfChecks.addAll(checksRunnerFactory.getCDBChecks());
            } else {
                listOfChecks.addAll(checksRunnerFactory.getNonCDBChecks());
            }
            // One count per check trigger, for example 3 containers with 40 checks each reset the
            // latch to 120.
            latch.reset(listOfChecks.size());

            totalJobs.set(latch.getCount());
            
            // Released only after the latch and totalJobs are set, so a poller of canGossipStart
            // sees the final job count.
            allowGossipToStart();

            // Progress reporting is optional; getCheckNumber supplies the per-container totals.
            if (progress != null) {
                progress.initChecks(getCheckNumber(listOfChecks));
            }

            // The thread count depends on the number of triggers, the configuration and the steady
            // data, and must be computed before the executor is built from it.
            checksRunnerFactory.setThreadCalculator(new ChecksCalculator(listOfChecks.size(), uc, logger, steadyData));
            int threadCount = checksRunnerFactory.calculateThreadCount();
            checksRunnerFactory.setExecutorFlow(new ChecksExecutor(logger, uc, threadCount, listOfChecks, totalJobs, latch, checksWithRuntimeErrors, logsBase, failedChecksLogName));
            return checksRunnerFactory.executorFlow();
        } finally {
            // Runs on return, stop or InterruptedException, so temporary loggers never outlive a
            // stage.
            Utilities.cleanUpTempLoggers(tmpLogs);
        }
    }

    /**
     * Runs the fix-ups for a stage. Unlike executeChecks, the stop test comes before loggers are
     * cleared, and nothing is returned.
     */
    public void executeFixups(Map<String, List<FxEntry>> fixUps, Stage stage) throws IOException, InterruptedException {
        // If the execution has been stopped, return now.
        if (stopNow) {
            return;
        }

        Utilities.cleanUpTempLoggers(tmpLogs);
        try {
            tmpLogs.putAll(Utilities.createTmpLoggers(stage.name(), uc, logsBase, logger, stage));
            fixUpsRunnerFactory = new FixUpsRunnerFactory(
                tmpLogs, uc,
                beforeUpgPFile,
                duringUpgPFile,
                afterUpgPFile,
                steadyData,
                progress,
                logger,
                fixupsQueue,
                tempDir,
                latch,
                stage,
                logsBase
            );

            // The mutex maker must be set before prepareMutexes; the order maker, runner, mutexes,
            // fix-up list, thread count, setup is kept as written.
            if (uc.isCdb()) {
                fixUpsRunnerFactory.setMutexMaker(new CDBMutex());
            } else {
                fixUpsRunnerFactory.setMutexMaker(new NonCDBMutex());
            }
            fixUpsRunnerFactory.setFixUpsRunner(new FixUpsRunner(uc, progress, latch, totalJobs, logger, stage));
            fixUpsRunnerFactory.prepareMutexes();
            List<FixUpTrigger> allFixUps = fixUpsRunnerFactory.getAllTheFixUpsThatWillRun(fixUps);
            fixUpsRunnerFactory.calculateThreadsToUse(allFixUps.size());
            fixUpsRunnerFactory.setup(allFixUps);

            // Released after setup and before execution, matching the point in executeChecks.
            allowGossipToStart();
            fixUpsRunnerFactory.executeFixUps();
        } finally {
            Utilities.cleanUpTempLoggers(tmpLogs);
        }
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        stopNow = true;

        logger.info(lang.entxt("DBUI_STOP", uc.getSID(), getLatch().getCount()));

        // The executor is looked up by SID in SteadyData; when none is registered, only the flag
        // and factories are stopped.
        ExecutorService executor = SteadyData.getExecutor(uc.getSID());

        if (executor != null) {
            executor.shutdownNow();
            logger.info(lang.entxt("DBUI_DETAIL1", executor.isShutdown()));
            logger.info(lang.entxt("DBUI_DETAIL2", executor.isTerminated()));
        }

        if (checksRunnerFactory != null) {
            checksRunnerFactory.stopNow();
        }
        if (fixUpsRunnerFactory != null) {
            fixUpsRunnerFactory.stopNow();
        }
        logger.info(lang.entxt("END"));
    }

    public boolean hasBeenAborted() {
        return stopNow;
    }

    public SteadyData getSteadyData() {
        return steadyData;
    }

    public WLatch getLatch() {
        return latch;
    }

    public long getTotalJobs() {
        return totalJobs.get();
    }

    public String getLogsBase() {
        return logsBase;
    }

    public List<ResultGear> getChecksWithRuntimeErrors() {
        return checksWithRuntimeErrors;
    }

    public Map<String, List<String>> getFixupsWithRuntimeErrors() {
        return fixUpsRunnerFactory.getFixupsWithRuntimeErrors();
    }

    public Multimap<String, ResultGear> getChecksQueue() {
        return checksQueue;
    }

    public Multimap<String, FixupResult> getFixupsQueue() {
        return fixupsQueue;
    }

    /**
     * Updates the directory where the logs are written to, creating it if it does not exist.
     *
     * @param logsBase the name of the temp dir where the logs are written to
     */
    public void setLogsBase(String logsBase) {
        // Files.createDirectory makes only the last path element, so a missing parent raises
        // IOException, rethrown as IllegalStateException with only its message. The field is
        // assigned before creation, so it already holds the new path if that throws.
        if (!Files.exists(Paths.get(logsBase))) {
            try {
                this.logsBase = logsBase;
                Files.createDirectory(Paths.get(logsBase));
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage());
            }
        } else {
            this.logsBase = logsBase;
        }
    }

    public final void gossipInit() {
        // Re-arms the gossip latch to 1, so canGossipStart is false until the next run finishes
        // its setup.
        gossipLatch.reset(1);
    }

    public final boolean canGossipStart() {
        return gossipLatch.getCount() == 0;
    }

    private void allowGossipToStart() {
        gossipLatch.countDown();
    }

    /**
     * Counts triggers per container name, e.g. triggers for containers A, B, B give {A=1, B=2}; an
     * empty list gives an empty map.
     */
    private Map<String, Integer> getCheckNumber(List<CheckTrigger> checkTriggerList) {
        Map<String, Integer> ret = new HashMap<>();
        for (CheckTrigger check : checkTriggerList) {
            String conName = check.getConName();
            if (ret.containsKey(conName)) {
                int value = ret.get(conName);
                ret.put(conName, value + 1);
            } else {
                // It is a new container
                ret.put(conName, 1);
            }
        }

        return ret;
    }

    /**
     * The same latch that getLatch returns.
     */
    public WLatch getPendingTasks() {
        return latch;
    }
}
