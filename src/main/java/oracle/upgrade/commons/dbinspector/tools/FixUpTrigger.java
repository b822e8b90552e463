/*
 * Marks the fixup as running, skips it when check.skipFixupDueToPreviousSuccess says so, and
 * otherwise runs it while holding permits of the container's semaphore. The result goes into the
 * shared queue under the container name, and the latch is counted down in every case, so a waiting
 * thread is released even when the fixup throws.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.IMutexMaker;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StagePrecheckProgress;
import oracle.upgrade.commons.pojos.WLatch;

/**
 * Runs the fixup of one check in one container. An exclusive fixup takes every permit of the
 * container's semaphore, a shared one takes one, so exclusive fixups never overlap others there.
 */
public class FixUpTrigger implements Callable<FixupResult> {

    private final Language lang = Language.getInstance();
    private final Check check;
    private final String oh;
    private final String conName;
    private final UpgLogger logger;
    private final WLatch latch;
    private final JobProgress progress;
    /**
     * Semaphores by container name; conName must have an entry, made by an IMutexMaker, before
     * call runs.
     */
    private final Map<String, Semaphore> mutexes;
    private final Multimap<String, FixupResult> fixupsQueue;

    public FixUpTrigger(Check check, String oh, String conName, UpgLogger logger, WLatch latch, WLatch sFxLatch, WLatch pFxLatch, JobProgress progress, Map<String, Semaphore> mutexes, Multimap<String, FixupResult> fixupsQueue) {
        this.check = check;
        this.oh = oh;
        this.conName = conName;
        this.logger = logger;
        this.latch = latch;
        this.progress = progress;
        this.mutexes = mutexes;
        this.fixupsQueue = fixupsQueue;
    }

    @Override
    public FixupResult call() throws InterruptedException {
        FixupResult result;
        try {
            progress.updatePDBFixupsRun(conName, check.getCheckName(), StagePrecheckProgress.CHECK_RUNNING, "");
            if (check.skipFixupDueToPreviousSuccess(conName)) {
                logger.info(lang.entxt("FIXUP_ALREADY_DONE", check.getCheckName(), conName));
                // A skipped fixup gets a result with an empty message and false as its last
                // argument, and still goes into the queue.
                result = new FixupResult(check.getCheckName(), conName, "", false);
            } else {
                Semaphore mutex = mutexes.get(conName);
                // With PERMITS at 64, an exclusive fixup waits until no other fixup of the
                // container holds a permit and then blocks all others; shared fixups take one
                // each, so up to 64 overlap.
                int permits = check.getMutexMode() == Check.ExecutionMode.EXCLUSIVE ? IMutexMaker.PERMITS : 1;
                mutex.acquire(permits);
                try {
                    logger.info(lang.entxt("FIXUP_RUNNING", check.getCheckName(), conName));
                    result = check.runFix(oh, conName);
                } finally {
                    // Released in finally, so an exception from runFix does not leave the
                    // container's permits taken.
                    mutex.release(permits);
                }
            }
            if (result.isRuntimeError()) {
                logger.error(lang.entxt("FIXUP_FAILED", check.getCheckName(), conName, result.getErrorMessage()));
                progress.addFixupWithError(conName, check.getCheckName(), "");
            }
            // Reached only when no exception was thrown; a throwing fixup adds nothing to the
            // queue.
            fixupsQueue.put(conName, result);
        } finally {
            // Counted down even on an exception or interrupt, so a thread waiting on the latch is
            // not left waiting.
            latch.countDown();
            progress.updatePDBFixupsRun(conName, check.getCheckName(), StagePrecheckProgress.CHECK_COMPLETED, "");
        }
        return result;
    }

    public boolean isSerialFixUp() {
        return check.isSerialFixUp();
    }

    public Function<Integer, Integer> getParallelFactor() {
        return check.parallelFactor;
    }

    public String getConName() {
        return conName;
    }

    Check getCheck() {
        return check;
    }

    @Override
    public String toString() {
        return conName + "|" + check.getCheckName();
    }
}
