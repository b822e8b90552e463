package oracle.upgrade.commons.dbinspector.orchestration.exec.fixups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;
import oracle.upgrade.commons.dbinspector.tools.FixupTriggerComparator;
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
 * Provides means to execute a fixup actions to solve pre-checks errors.
 */
public class FixUpsRunner implements Stoppable {

	private final UpgLogger logger;
	private final JobProgress progress;
	private final WLatch latch;
	private final AtomicLong totalJobs;
	private final UpgradeConfig uc;
	private final Stage stage;

	protected volatile boolean stopNow = false;
	protected ExecutorService executor = null;

	private final List<FixupBatch> fixupBatches = new ArrayList<>();
	private final Language lang = Language.getInstance();
	private final Map<String, List<String>> fixupsWithRuntimeErrors = new ConcurrentHashMap<>();


	private WLatch pFxLatch = null;
	private WLatch sFxLatch = null;

	/**
	 * Construct the FixUpsRunner.
	 * 
	 * @param uc the upgrade config
	 * @param progress          the job progress
	 * @param latch             the fxups latch
	 * @param totalJobs         the total jobs number
	 * @param logger            the logger instance
	 * @param stage             the fixups stage
	 */
	public FixUpsRunner(UpgradeConfig uc, JobProgress progress, WLatch latch, AtomicLong totalJobs, UpgLogger logger, Stage stage) {
		this.logger = logger;
		this.progress = progress;
		this.latch = latch;
		this.totalJobs = totalJobs;
		this.uc = uc;
		this.stage = stage;
	}
	
	/**
	 * Creates the Batches to be run.
	 *
	 * @param fixUpsToRun the fixups that need to be run
	 */
	public void setup(List<FixUpTrigger> fixUpsToRun) {

		// Sorting fixup using FixupTriggerComparator
		FixupTriggerComparator fixupComparator = new FixupTriggerComparator(uc, stage);
		// Batch boundaries come from this comparator: neighbours that compare equal share a batch,
		// so sorted keys A, A, B give batches [A, A] and [B].
		List<FixUpTrigger> sorted_fixups = fixUpsToRun.stream().sorted(fixupComparator).collect(Collectors.toList());

		List<FixUpTrigger> batch = null;
		for (int i = 0; i < sorted_fixups.size(); i++) {
			FixUpTrigger thisFixup = sorted_fixups.get(i);
			FixUpTrigger previousFixup = (i > 0) ? sorted_fixups.get(i - 1) : null;
			boolean newBatch = (previousFixup == null) || (fixupComparator.compare(thisFixup, previousFixup) != 0);
			if (newBatch) {
				// Batch has ended, create new batch
				if (batch != null && batch.size() > 0) {
					fixupBatches.add(new FixupBatch(batch));
				}
				batch = new ArrayList<>();
			}
			batch.add(thisFixup);
		}
		// Last batch must be correctly added
		if (batch != null && batch.size() > 0) {
			fixupBatches.add(new FixupBatch(batch));
		}

		// We need to make sure the fixups were grouped in batches correctly
		long totalBatchSize = fixupBatches.stream().map(FixupBatch::getFixups).mapToInt(List::size).sum();

		// Every fixup must land in exactly one batch. fixupBatches is never cleared, so calling
		// setup a second time with fixups fails here; use one setup per instance.
		if (totalBatchSize != fixUpsToRun.size()) {
			throw new IllegalStateException();
		}
		
		// Progress is optional. Counts are per con; two fixups in PDB1 and one in PDB2 give
		// {PDB1=2, PDB2=1}.
		if ( progress != null ){
			Map<String, Integer> fixupNumbers = new HashMap<>();
			this.fixupBatches.forEach(b -> getFixupNumber(fixupNumbers, b.getFixups()));
			progress.initFixups(fixupNumbers);
		}

		StringBuilder sb = new StringBuilder(Constants.NEW_LINE);
		int i = 0;
		for (FixupBatch fixupBatch : this.fixupBatches) {
			if (fixupBatch.getFixups().size() == 0) {
				continue;
			}
			// A batch's mode is taken from its first fixup only.
			boolean isSerial = fixupBatch.getFixups().get(0).isSerialFixUp();
			sb.append("Batch #[").append(i++).append("] [").append(isSerial ? "SERIAL" : "PARALLEL").append("]")
					.append(Constants.NEW_LINE);
			fixupBatch.getFixups().forEach(fixup -> sb.append(fixup.toString()).append(Constants.NEW_LINE));
		}

		if (fixUpsToRun.size() > 0)
			logger.info(lang.entxt("NFUE_MSG_1", sb.toString()));
		else
			logger.info(lang.entxt("NFUE_MSG_2"));

		// setup must run before execute: it sizes the latch and the job counter to the fixup
		// count, and an empty list sets both to zero.
		this.latch.reset(fixUpsToRun.size());
		this.totalJobs.set(fixUpsToRun.size());

	}

	private void evaluateFixUpsExecution(List<Future<FixupResult>> fixUpsExecutionResults) throws InterruptedException {

		// fixups with runtime errors
		fixupsWithRuntimeErrors.clear();

		for (Future<FixupResult> fx : fixUpsExecutionResults) {
			try {

				// Every future here came from completionService.take(), so it is already done and
				// get() does not block.
				FixupResult fixupResult = fx.get();

				if (fixupResult.isRuntimeError()) {

					final String conName = fixupResult.getConName();

					if (!fixupsWithRuntimeErrors.containsKey(conName))
						fixupsWithRuntimeErrors.put(conName, new ArrayList<>());

					fixupsWithRuntimeErrors.get(conName).add(fixupResult.getCheckName());
				}

			} catch (ExecutionException e) {
				// A fixup whose task threw is only logged; it is not added to
				// fixupsWithRuntimeErrors.
				logger.warn(e.getMessage(), e);
			}
		}
	}

	private void executeBatches(int threadCount, List<Future<FixupResult>> fixUpsExecutionResults)
			throws InterruptedException {
		// Batches run strictly in order: executeBatch returns only after all of its fixups have
		// finished. The batch index becomes the thread-name level.
		for (int i = 0; i < this.fixupBatches.size(); i++) {
			executeBatch(threadCount, fixUpsExecutionResults, this.fixupBatches.get(i).getFixups(), i);
		}
	}

	private void executeBatch(int threadCount, List<Future<FixupResult>> fixUpsExecutionResults,
			List<FixUpTrigger> fixups, int level) throws InterruptedException {
		CompletionService<FixupResult> completionService;
		// The stop test, the new pool and its submissions are one step for stopNow(), so a stop
		// either skips this batch or reaches its pool.
		synchronized (this) {
			// stopNow is checked between batches, so after a stop the remaining batches are skipped.
			if (fixups.size() == 0 || stopNow == true) {
				return;
			}
			final FixUpTrigger firstFixup = fixups.get(0);
			final boolean isSerial = firstFixup.isSerialFixUp();
			if (isSerial) {
				String prefix = uc.getSID().toLowerCase() + "-suifx";
				// The executor field is replaced for each batch, so stopNow() reaches only the current
				// batch's pool.
				this.executor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(prefix));
				logger.info(lang.entxt("DBUI_FIXUPS_SERIAL", fixups.size()));
			} else {
				String prefix = uc.getSID().toLowerCase() + "-puifxl" + level;
				Function<Integer, Integer> parallelFactorFunc = firstFixup.getParallelFactor();
				// For example, a factor of 8 with 3 fixups gives 3 threads. A result of zero or less
				// makes newFixedThreadPool throw IllegalArgumentException.
				int threadsNumber = Math.min(parallelFactorFunc.apply(threadCount), fixups.size());
				this.executor = Executors.newFixedThreadPool(threadsNumber, Utilities.threadPoolFactory(prefix));
				logger.info(lang.entxt("DBUI_FIXUPS_PARALLEL", fixups.size(), threadsNumber, level));
			}
			// Futures come back in completion order, so fixUpsExecutionResults is ordered by finish
			// time, not by submission.
			completionService = new ExecutorCompletionService<FixupResult>(this.executor);
			for (FixUpTrigger fx : fixups) {
				completionService.submit(fx);
			}
		}
		try {
			for (int i = 0; i < fixups.size(); i++) {
				fixUpsExecutionResults.add(completionService.take());
			}
		} finally {
			// This uses shutdown rather than shutdownNow: if the wait is interrupted, fixups
			// already running are left to finish.
			this.executor.shutdown();
		}
	}
	
	/**
	 * Executes the previously created fixups batches
	 *
	 * @param threadCount the max number of threads
	 * @throws InterruptedException if any fixup is interrupted
	 */
	public void execute(int threadCount) throws InterruptedException {
		
		if ( stopNow == true ){
			return;
		}

		List<Future<FixupResult>> fixUpsExecutionResults = new ArrayList<>();
		
		executeBatches(threadCount, fixUpsExecutionResults);
		
		// After a stop, totalJobs and the runtime-error map keep their previous values.
		if (stopNow) return;
		
		this.totalJobs.set(0);

		evaluateFixUpsExecution(fixUpsExecutionResults);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final synchronized void stopNow() {
		stopNow = true;
		if (executor != null) {
			// Queued fixups never start: each is cancelled, which hands it to the completion
			// service, so executeBatch stops waiting for it.
			executor.shutdownNow().forEach(task -> ((Future<?>) task).cancel(false));
			logger.info(lang.entxt("DBUI_DETAIL1", executor.isShutdown()));
			logger.info(lang.entxt("DBUI_DETAIL2", executor.isTerminated()));
		}
	}

	/**
	 * Sets the parallel fixups latch to get from.
	 * 
	 * @param pFxLatch the parallel fixups latch
	 */
	public final void setParallelLatch(WLatch pFxLatch) {
		this.pFxLatch = pFxLatch;
	}

	/**
	 * Sets the serial fixups latch to get from.
	 * 
	 * @param sFxLatch the serial fixups latch
	 */
	public final void setSerialLatch(WLatch sFxLatch) {
		this.sFxLatch = sFxLatch;
	}

	public final Map<String, List<String>> getFixupsWithRuntimeErrors() {
		// This returns the live map, which is cleared at the start of each evaluation.
		return fixupsWithRuntimeErrors;
	}
	
	private void getFixupNumber(Map<String, Integer> ret, List<FixUpTrigger> fixupTriggerList) {
		if (ret == null)
			return;
		for (FixUpTrigger fixup : fixupTriggerList) {
			String conName = fixup.getConName();
			if ( ret.containsKey(conName) ) {
				int value = ret.get(conName) + 1;
				ret.put(conName, value);
			} else {
				ret.put(conName, 1);
			}
		}
	}

}
