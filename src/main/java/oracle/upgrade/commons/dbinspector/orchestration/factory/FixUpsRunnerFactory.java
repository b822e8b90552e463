/*
 * Turns the fixups requested for each container into FixUpTrigger tasks, runs them through an
 * injected FixUpsRunner and appends the failures to a log for the stage. The constructor accepts
 * only PREFIXUPS or POSTFIXUPS and derives the failure log path from the stage. setFixUpsRunner
 * must come before setup and executeFixUps, and setMutexMaker before prepareMutexes, since those
 * calls use the injected objects unchecked. Every trigger receives the same mutexes map and the
 * same two fixup latches, and setFixUpsRunner hands those latches to the runner, so runner and
 * triggers coordinate through this shared state.
 */
package oracle.upgrade.commons.dbinspector.orchestration.factory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.CheckList;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.dbinspector.orchestration.exec.fixups.FixUpsRunner;
import oracle.upgrade.commons.dbinspector.orchestration.threads.FixUpsCalculator;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.IMutexMaker;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * Builds the fixups to run for each container, runs them and reports the ones that failed.
 */
public class FixUpsRunnerFactory implements Stoppable {

    private final Language lang = Language.getInstance();

    private final Map<String, UpgLogger> tmpLogs;

    /**
     * Filled by prepareMutexes through the mutex maker, and passed by reference to every
     * FixUpTrigger built below.
     */
    private final Map<String, Semaphore> mutexes = new HashMap<>();

    private final UpgradeConfig uc;

    private final File beforeUpgPFile;

    private final File duringUpgPFile;

    private final File afterUpgPFile;

    private final SteadyData steadyData;

    private final JobProgress progress;

    /**
     * Given to the runner as its parallel latch and to each trigger; sFxLatch below is the serial
     * counterpart.
     */
    private final WLatch pFxLatch = WLatch.newInstance();

    private final WLatch sFxLatch = WLatch.newInstance();

    private final UpgLogger logger;

    private final Multimap<String, FixupResult> fixupsQueue;

    private final String tempDir;

    private final WLatch latch;

    private final FixUpsCalculator calculator;

    private final Stage stage;

    private final String fixupLogPath;

    private final String fixupLogPathLogPointer;

    /**
     * Stays 1 unless calculateThreadsToUse is called before executeFixUps.
     */
    private int threadCount = 1;

    private FixUpsRunner fixUpsRunner = null;

    private IMutexMaker mutexMaker = null;

    public FixUpsRunnerFactory(Map<String, UpgLogger> tmpLogs, UpgradeConfig uc, File beforeUpgPFile,
            File duringUpgPFile, File afterUpgPFile, SteadyData steadyData, JobProgress progress, UpgLogger logger,
            Multimap<String, FixupResult> fixupsQueue, String tempDir, WLatch latch, Stage stage, String logsBase) {
        this.tmpLogs = Objects.requireNonNull(tmpLogs);
        this.uc = Objects.requireNonNull(uc);
        this.beforeUpgPFile = Objects.requireNonNull(beforeUpgPFile);
        this.duringUpgPFile = Objects.requireNonNull(duringUpgPFile);
        this.afterUpgPFile = Objects.requireNonNull(afterUpgPFile);
        this.steadyData = Objects.requireNonNull(steadyData);
        this.progress = Objects.requireNonNull(progress);
        this.logger = Objects.requireNonNull(logger);
        this.fixupsQueue = Objects.requireNonNull(fixupsQueue);
        this.tempDir = Objects.requireNonNull(tempDir);
        this.latch = Objects.requireNonNull(latch);
        this.calculator = new FixUpsCalculator(this.uc, this.logger, this.steadyData);
        // stage is not null-checked; a null stage fails with NullPointerException at the equals
        // call below.
        this.stage = stage;

        if (stage.equals(Stage.PREFIXUPS)) {
            // Example: a logsBase of "/logs" on a '/' separator gives
            // "/logs/failed_prefixups.log". The bracketed pointer is written after the entries
            // each time failures are reported.
            this.fixupLogPath = logsBase + File.separator + "failed_prefixups.log";
            this.fixupLogPathLogPointer = "[" + logsBase + File.separator + "prefixups_***.log]";
        } else if (stage.equals(Stage.POSTFIXUPS)) {
            this.fixupLogPath = logsBase + File.separator + "failed_postfixups.log";
            this.fixupLogPathLogPointer = "[" + logsBase + File.separator + "postfixups_***.log]";
        } else {
            // Any other stage, including PRECHECKS, is rejected here.
            throw new IllegalArgumentException(stage.name());
        }
    }

    public void setup(List<FixUpTrigger> allFixUps) {
        // Throws NullPointerException if setFixUpsRunner has not been called first.
        this.fixUpsRunner.setup(allFixUps);
    }

    public void executeFixUps() throws InterruptedException {
        // Failures are reported only after execute returns, using the runner's collected runtime
        // errors.
        this.fixUpsRunner.execute(this.threadCount);
        this.reportFixupsWithRuntimeErrors(this.fixUpsRunner.getFixupsWithRuntimeErrors(), this.fixupLogPath);
    }

    @Override
    public void stopNow() {
        if (this.fixUpsRunner != null) {
            this.fixUpsRunner.stopNow();
        }
    }

    public void calculateThreadsToUse(int totalFixUps) {
        this.calculator.setAllFixUps(totalFixUps);
        // The calculator receives the total before the thread count is read from it.
        this.threadCount = this.calculator.getThreadCount();
    }

    public void prepareMutexes() {
        // Throws NullPointerException if setMutexMaker has not been called first.
        this.mutexMaker.prepareMutexes(this.mutexes, this.uc, this.stage);
    }

    public void setFixUpsRunner(FixUpsRunner fixUpsRunner) {
        this.fixUpsRunner = fixUpsRunner;
        // The runner waits on the same latch objects that the triggers receive.
        this.fixUpsRunner.setParallelLatch(this.pFxLatch);
        this.fixUpsRunner.setSerialLatch(this.sFxLatch);
    }

    public void setMutexMaker(IMutexMaker mutexMaker) {
        this.mutexMaker = mutexMaker;
    }

    public Map<String, List<String>> getFixupsWithRuntimeErrors() {
        // Before a runner is set, callers get an empty map instead of an exception.
        if (this.fixUpsRunner == null) {
            return new HashMap<>();
        }

        return this.fixUpsRunner.getFixupsWithRuntimeErrors();
    }

    public List<FixUpTrigger> getAllTheFixUpsThatWillRun(Map<String, List<FxEntry>> fixUps) {

        List<FixUpTrigger> filteredChecks = new ArrayList<>();

        for (Map.Entry<String, List<FxEntry>> entry : fixUps.entrySet()) {
            String conName = entry.getKey();
            // applyBusinessRules may add to and change the caller's list in place, so the map
            // value must be mutable.
            List<FxEntry> fxEntries = applyBusinessRules(entry.getValue(), conName);
            ChecksEngine engine = ChecksEngine.newInstance(
                    this.tmpLogs.get(conName), this.uc, this.stage,
                    this.beforeUpgPFile, this.duringUpgPFile, this.afterUpgPFile,
                    this.steadyData, this.tempDir);
            CheckList checkList = new CheckList(engine);

            for (FxEntry fxEntry : fxEntries) {
                // Names match ignoring case. Every check with a matching name yields a trigger,
                // and a requested name with no matching check yields none.
                for (Check check : checkList.getChecks()) {
                    if (!check.getCheckName().equalsIgnoreCase(fxEntry.getCheckName())) {
                        continue;
                    }

                    // A non-fixable check that was requested is only logged and skipped.
                    if (!check.isFixable()) {
                        this.logger.info(
                                this.lang.entxt("DBUI_INVALID_FIXUP_REQUESTED", fxEntry, conName)
                        );
                        continue;
                    }

                    final String fixUpOracleHome;

                    // Fixups of precheck-stage checks run from the source home, and those of any
                    // other check stage from the target home.
                    if (check.getStage() == Stage.PRECHECKS) {
                        fixUpOracleHome = this.uc.getSourceHome();
                    } else {
                        fixUpOracleHome = this.uc.getTargetHome();
                    }

                    filteredChecks.add(
                            new FixUpTrigger(
                                    check, fixUpOracleHome, conName, this.logger,
                                    this.latch, this.sFxLatch, this.pFxLatch, this.progress,
                                    this.mutexes, this.fixupsQueue
                            )
                    );
                }
            }
        }

        return filteredChecks;
    }

    private List<FxEntry> applyBusinessRules(List<FxEntry> fxEntries, String conName) {
        // in pre stages, add purge_recyclebin if it was not requested already
        this.logger.info(this.lang.entxt("FURF_MSG_1", conName));

        FxEntry purge = FxEntry.newInstance(
                "PURGE_RECYCLEBIN", Stage.PRECHECKS, true, FxRun.YES,
                Check.Severity.ERROR.name()
        );

        // This presence test is case-sensitive, unlike the case-insensitive match in
        // getAllTheFixUpsThatWillRun.
        boolean checkPresent = fxEntries.stream()
                .anyMatch(fxEntry -> fxEntry.getCheckName().equals(purge.getCheckName()));

        // The purge entry is added only in pre stages and only when it was not already requested.
        if (!checkPresent && this.stage.isPre()) {
            this.logger.info(
                    this.lang.entxt("FURF_MSG_2", purge, conName),
                    this.lang.txt("FURF_MSG_2", purge, conName)
            );
            fxEntries.add(purge);
        }

        // The skip rules run after the purge entry is added, so it is subject to them as well.
        Filters.fixUpsSkipRules(fxEntries, this.logger, this.uc);

        return fxEntries;
    }

    private void reportFixupsWithRuntimeErrors(Map<String, List<String>> xxFixups, String fixupLogPath) {
        // With no failures the log file is not touched at all.
        if (xxFixups.size() == 0) {
            return;
        }

        // The count is the total across containers; for example, two containers with 2 and 1
        // failed fixups give 3.
        long failingFixupCount = xxFixups.values()
                .stream().mapToLong(List::size).sum();

        this.logger.warn(
                this.lang.entxt("DBUI_ERROR_FIX_WARN", failingFixupCount, fixupLogPath),
                this.lang.txt("DBUI_ERROR_FIX_WARN", failingFixupCount, fixupLogPath)
        );

        this.logger.info(
                this.lang.entxt("DBUI_FIX_SUMMARY", fixupLogPath),
                this.lang.txt("DBUI_FIX_SUMMARY", fixupLogPath)
        );

        File failedFixups = new File(fixupLogPath);
        List<String> fileList;

        // The existing lines are read so that entries already in the file from earlier runs are
        // not written again.
        if (failedFixups.exists()) {
            fileList = Utilities.readFileToAry(fixupLogPath);
        } else {
            fileList = new ArrayList<>();
        }

        // The file is opened in append mode, so earlier content is kept.
        try (FileWriter fw = new FileWriter(failedFixups, true)) {
            String lineToWrite;

            for (String container : xxFixups.keySet()) {
                for (String checkName : xxFixups.get(container)) {
                    // Each entry is "container,checkName", and duplicates are checked only against
                    // the lines read before this call.
                    lineToWrite = container + "," + checkName;

                    // only write to file if the line is not already on the file
                    if (!fileList.contains(lineToWrite.trim())) {
                        fw.write(lineToWrite + Constants.NEW_LINE);
                    }
                }
            }

            // The pointer line is appended on every report and is not checked against existing
            // lines.
            fw.write(this.lang.entxt("DBUI_LOG_POINTER", this.fixupLogPathLogPointer)
                    + Constants.NEW_LINE);
        } catch (IOException e) {
            // A write failure is only logged as a warning; it is not rethrown to the caller.
            this.logger.warn(this.lang.entxt("DBUI_ERR_CREATING_SUMMARY"));
        }
    }
}
