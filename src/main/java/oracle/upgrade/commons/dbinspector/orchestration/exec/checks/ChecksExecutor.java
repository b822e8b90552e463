package oracle.upgrade.commons.dbinspector.orchestration.exec.checks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.CheckTrigger;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;

/**
 * Handles parallel execution of checks.
 */
public class ChecksExecutor implements IChecksExecFactory {

	private final Language lang = Language.getInstance();
	private final UpgLogger logger;
	private final UpgradeConfig uc;
	private final int threadCount;
	private final List<CheckTrigger> listOfChecks;
	private final AtomicLong totalJobs;
	private final WLatch latch;
	private final List<ResultGear> checksWithRuntimeErrors;

	private final String logsBase;
	private final String failedChecksLogName;

	private volatile boolean stopNow = false;
	private ExecutorService executor = null;

	/**
	 * 
	 * @param logger                  the logger subsystem
	 * @param uc                      the UpgradeConfig
	 * @param threadCount             number of parallel threads
	 * @param listOfChecks            list of checks to be executed
	 * @param totalJobs               number of total jobs for the latch
	 * @param latch                   the latches to get when done
	 * @param checksWithRuntimeErrors ref for list of faulted checks
	 * @param logsBase                logs base location
	 * @param failedChecksLogName     name for failed checks log
	 */
	public ChecksExecutor(UpgLogger logger, UpgradeConfig uc, int threadCount, List<CheckTrigger> listOfChecks,
			AtomicLong totalJobs, WLatch latch, List<ResultGear> checksWithRuntimeErrors, String logsBase,
			String failedChecksLogName) {
		this.logger = logger;
		this.uc = uc;
		this.threadCount = threadCount;
		this.listOfChecks = listOfChecks;
		this.totalJobs = totalJobs;
		this.latch = latch;
		this.checksWithRuntimeErrors = checksWithRuntimeErrors;
		this.logsBase = logsBase;
		this.failedChecksLogName = failedChecksLogName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, List<CheckResult>> execute() throws InterruptedException {
		logger.info(lang.entxt("START"));

		List<ResultGear> resultsBucket = new ArrayList<>();
		List<Future<ResultGear>> results = new ArrayList<>();

		// Each call builds a new fixed pool of threadCount threads, named from the lower-cased SID
		// plus "-puic", so a pool is never reused between runs.
		// At least one thread, so a run with no check to do is not refused.
		executor = Executors.newFixedThreadPool(Math.max(threadCount, 1),
				Utilities.threadPoolFactory(uc.getSID().toLowerCase() + "-puic"));

		logger.info(
				lang.entxt("DBUI_EXECUTION_RESUME", uc.getSID(), listOfChecks.size(), threadCount),
				lang.txt("DBUI_EXECUTION_RESUME", uc.getSID(), listOfChecks.size(), threadCount));

		// The count is read before any check is submitted and is only used for the log line below.
		long latchCount = latch.getCount();
		for (CheckTrigger check : listOfChecks) {
			results.add(executor.submit(check));
			logger.info(lang.entxt("DBUI_CHECK_ORDERING", check.getConName(), check.getCheck().getCheckName()));
		}

		try {
			logger.info(lang.entxt("DBUI_LATCH_AWAITING", latchCount));
			// This waits on the shared latch, not on the futures, so the run goes on once the
			// latch opens, whatever state individual futures are in.
			latch.await();
			logger.info(lang.entxt("DBUI_LATCH_ACQUIRED"));
		} finally {
			logger.info(lang.entxt("DBUI_EXECUTOR_SHUTDOWN"));
			// This runs in finally so the pool is released even if the wait is interrupted;
			// shutdownNow also interrupts any check still running.
			executor.shutdownNow();
		}
		
		// After stopNow() no results are collected, checksWithRuntimeErrors keeps its previous
		// contents and the caller gets an empty map.
		if(stopNow) {
			return new HashMap<>();
		}

		logger.info(lang.entxt("DBUI_RESULT_GENERATION"));

		// The list belongs to the caller and is cleared here so that it holds only this run's
		// execution errors.
		checksWithRuntimeErrors.clear();

		List<ResultGear> allResults = new ArrayList<>();
		for (Future<ResultGear> result : results) {
			try {
				ResultGear rg = result.get();
				allResults.add(rg);
				// Execution errors go only to the error list, failed checks go to the bucket, and
				// successful checks are kept only for the timing log.
				if (rg.isExecutionError())
					checksWithRuntimeErrors.add(rg);
				else if (!rg.isSuccessful())
					resultsBucket.add(rg);
			} catch (final ExecutionException ee) {
				// A check whose task threw is logged and then dropped; it appears in neither list
				// nor in the returned map.
				logger.error(lang.entxt("DBUI_ERROR_RUNNING_CHECK"), ee, lang.txt("DBUI_ERROR_RUNNING_CHECK"));
			}
		}

		// sort ascending by execution time and log only slow checks, or all of them in debug mode
		allResults.stream().filter(r -> r.getExecutionTime() >= 1000L || Settings.getInstance().isDebug()).sorted(Comparator.comparingLong(ResultGear::getExecutionTime)).forEach(result -> logger.info(
				lang.entxt("DBUI_CHECK_TIME", result.getCheckName(), result.getConName(), result.getExecutionTime())));

		reportChecksWithErrors(checksWithRuntimeErrors, failedChecksLogName);

		// Zeroed only after every result has been collected.
		totalJobs.set(0);

		// creating a map from conName, List<CheckResult>
		logger.info(lang.entxt("DBUI_CREATING_CHECKLIST", uc.getSID()));
		// Only failed checks without an execution error are classified.
		Map<String, List<CheckResult>> checkList = sortAndClassify(resultsBucket);
		logger.info(lang.entxt("DBUI_CREATING_CHECKLIST_DONE", uc.getSID()));
		logger.info(lang.entxt("END"));

		return checkList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stopNow() {
		this.stopNow = true;
		if (executor != null) {
			// Queued checks never start, so the latch is counted down for each of them here.
			executor.shutdownNow().forEach(task -> latch.countDown());
			logger.info(lang.entxt("DBUI_DETAIL1", executor.isShutdown()));
			logger.info(lang.entxt("DBUI_DETAIL2", executor.isTerminated()));
		}
	}

	/**
	 * Returns checks list by con name
	 * 
	 * @param unSortedResults list of check result pairs
	 * @return check results classified by con name
	 */
	private Map<String, List<CheckResult>> sortAndClassify(List<ResultGear> unSortedResults) {
		// Despite the name, nothing is sorted: each con's list keeps submission order and HashMap
		// key order is unspecified.
		Map<String, List<CheckResult>> classifiedResults = new HashMap<>();

		for (ResultGear crp : unSortedResults) {

			if (!classifiedResults.containsKey(crp.getConName()))
				classifiedResults.put(crp.getConName(), new ArrayList<>());

			classifiedResults.get(crp.getConName()).add(crp.getResult());

		}

		return classifiedResults;
	}

	/**
	 * Logs the failed checks and appends them to the failed checks file.
	 * 
	 * @param xxChecks        list of checks that failed because of xx exceptions
	 * @param failedChecksLog name of file to write failures to
	 */
	private void reportChecksWithErrors(final List<ResultGear> xxChecks, final String failedChecksLog) {

		// With no errored checks the failed-checks file is not created or touched.
		if (xxChecks.size() == 0)
			return;

		File failedChecksFile = new File(failedChecksLog);
		List<String> fileList = new ArrayList<>();

		// Lines already in the file are read first, so a "con,check" pair recorded by an earlier
		// run is not appended again.
		if (failedChecksFile.exists())
			fileList.addAll(Utilities.readFileToAry(failedChecksLog));

		try (FileWriter fw = new FileWriter(failedChecksFile, true)) {

			for (ResultGear rg : xxChecks) {

				final CheckResult cr = rg.getResult();
				final String conName = rg.getConName();
				final String errorMessage = rg.getErrorMessage();

				final String trace = lang.entxt("DBUI_XXCHECK", conName, cr.getCheckName(),
						cr.getSeverity(), errorMessage);

				logger.error(trace, trace);

				// For example, con PDB1 and check CHK_A give the line "PDB1,CHK_A".
				final String lineToWrite = conName + "," + cr.getCheckName();

				if (!fileList.contains(lineToWrite.trim()))
					fw.write(lineToWrite + Constants.NEW_LINE);

			}

			// log a post or pre message
			if (failedChecksLog.endsWith("failed_prechecks.log"))
				fw.write(lang.entxt("DBUI_LOG_POINTER", "[" + logsBase + File.separator + "prechecks_***.log]")
						+ Constants.NEW_LINE);
			else
				fw.write(lang.entxt("DBUI_LOG_POINTER", "[" + logsBase + File.separator + "postchecks_***.log]")
						+ Constants.NEW_LINE);

		} catch (IOException e) {
			// Write failures are only logged; the check run is not failed.
			logger.error(lang.entxt("CREATE_FILE_ERROR", failedChecksLog), e,
					lang.txt("CREATE_FILE_ERROR", failedChecksLog));
		}
	}
}
