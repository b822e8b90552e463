/*
 * Runs the Windows service and RAC steps of the drain stage for one database and reports their
 * failures to the job's status. The constructor bundles the database, config, logger and job id
 * into a DispatcherHelper tagged with the DRAIN stage, and marks the job's progress as being in
 * DRAIN. The Windows methods build an ordered list of optional service steps and run only the
 * present ones; each failure is logged, written to the JSON status and rethrown. Each static
 * method builds one drain action from a given helper, choosing the source or target side, and runs
 * it.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.DowngradeRAC;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.RemoveRACFromSource;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.ShutdownDisableStartRAC;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.ShutdownRACServices;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.StartupRACTarget;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.CreateService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.DeleteService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.StartService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.StopService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsWork;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.StageDrainProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * This class will do all the nasty work, as in helping any Dispatcher
 * 
 * 
 *
 */
public final class DispatcherHelperEngine extends BackBone {
	private final Language lang = Language.getInstance();
	private DispatcherHelper dispHelper;
	private final UpgradeConfig uc;
	private final AutoJobProgress progress;
	private final UpgLogger logger;
	private final ManageStatus manageStatus;
	private Optional<String> serviceName;

	// Constructor

	public DispatcherHelperEngine(UpgradeConfig uc, UpgLogger logger, Database db, int jobId) {
		// The job id must be set first, because the helper built below reads it back through
		// getJob().
		setJobId(jobId);
		this.logger = logger;
		this.uc = uc;
		this.manageStatus = ManageStatus.getInstance();
		this.dispHelper = new DispatcherHelper.DispatcherHelperBuilder().db(db).uc(uc).logger(logger)
				.job(getJob().getJobId()).stage(Stage.DRAIN.name()).build();
		// Progress is looked up by the config's SID and cast to AutoJobProgress. Setting the
		// current stage here means progress reads show DRAIN from construction on.
		this.progress = (AutoJobProgress) manageStatus.getManageProgress().getProgress().getJob(uc.getSID());
		this.progress.setCurrentStage(Stage.DRAIN.name());
	}

	/**
	 * This method is going to be in charge of the windowsWork
	 * 
	 * @throws AutoUpgException
	 */
	private void executeWindowsWork(List<Optional<WindowsWork>> windowsWorkList) throws AutoUpgException {

		try {
			// Status is set to running once, before the loop, so this one status covers every step
			// in the list.
			updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.RUNNING, lang.txt("STOPPING_WINDOWS_SERVICE"));
			// Steps run in list order, and an empty Optional is skipped, so a caller switches a
			// step off by passing Optional.empty() in its slot. The first step that throws ends
			// the loop, and the later steps do not run.
			for (Optional<WindowsWork> winWork : windowsWorkList) {
				if (winWork.isPresent()) {
					winWork.get().action();
				}
			}

		} catch (AutoUpgException e) {
			this.logger.error(this.lang.entxt("FAILED_DRAIN", e.getMessage()));
			// Writes status 1 with no cause; the failure text serves as both the reason and the
			// error message.
			writeJson(this.uc.getSID().toUpperCase(), Stage.DRAIN.name(), 1, null,
					this.lang.entxt("FAILED_DRAIN", e.getMessage()), this.lang.txt("NONE"), this.lang.txt("NONE"), true,
					e.getMessage(), "ERROR_WRITING_FILE", this.lang.txt("CONTINUE"));
			throw e;
		} catch (Exception e) {
			this.logger.error(this.lang.entxt("FAILED_DRAIN", e.getMessage()));
			writeJson(this.uc.getSID().toUpperCase(), Stage.DRAIN.name(), 1, null,
					this.lang.entxt("FAILED_DRAIN", e.getMessage()), this.lang.txt("NONE"), this.lang.txt("NONE"), true,
					e.getMessage(), "ERROR_WRITING_FILE", this.lang.txt("CONTINUE"));
			// Unlike the branch above, this path also records status 0 with the failure text in
			// the DRAIN stage progress.
			this.updateProgress(0, this.lang.entxt("FAILED_DRAIN", e.getMessage()));
			throw e;
		}

	}

	/**
	 * Stops the source Windows service, optionally drops it and creates the
	 * upgrade service when required
	 * 
	 * @throws AutoUpgException
	 */
	public void windowsWork() throws AutoUpgException {
		this.logger.info(this.lang.entxt("CREATING_NEW_SERVICE_WINDOWS", this.uc.getSID()));

		StopService stopService = new StopService(this.dispHelper, ExecutionEnv.SelectDB.SOURCE);
		CreateService createService = new CreateService(this.dispHelper, ExecutionEnv.SelectDB.TARGET);
		Optional<WindowsWork> optionalDeleteService;

		// The source service is deleted only when the config asks to drop it. With the flag off,
		// the stopped service stays in place.
		if (!this.uc.isDropWinSrcSvc()) {
			optionalDeleteService = Optional.empty();
		} else {
			optionalDeleteService = Optional.of(new DeleteService(this.dispHelper, ExecutionEnv.SelectDB.SOURCE));
		}

		Optional<WindowsWork> optionalStopService = Optional.of(stopService);
		// The target-side service is created only when the configured work option requires an
		// upgrade service.
		Optional<WindowsWork> optionalCreateService = this.uc.getWorkOption().requiresUpgradeService()
				? Optional.of(createService)
				: Optional.empty();
		// No start step is used here, so this method creates the new service but does not start
		// it.
		Optional<WindowsWork> optionalStartService = Optional.empty();

		// The list keeps a fixed order of stop, delete, create, start, so the source service is
		// stopped before it is dropped.
		List<Optional<WindowsWork>> windowsWork = Arrays.asList(optionalStopService, optionalDeleteService,
				optionalCreateService, optionalStartService);
		this.executeWindowsWork(windowsWork);

		this.logger.info(this.lang.entxt("CREATING_NEW_SERVICE_WINDOWS_FINISHED_SUC", this.uc.getSID()));
	}

	/**
	 * Deletes the target Windows service
	 * 
	 * @throws AutoUpgException
	 */
	public void windowsWorkReinstate() throws AutoUpgException {
		this.logger.info(this.lang.entxt("RECREATING_NEW_SERVICE_WINDOWS", this.uc.getSID()));
		this.serviceName = Optional.empty();
		DeleteService deleteService = new DeleteService(this.dispHelper, ExecutionEnv.SelectDB.TARGET);
		Optional<WindowsWork> optionalDeleteService = Optional.of(deleteService);
		Optional<WindowsWork> optionalStopService = Optional.empty();
		Optional<WindowsWork> optionalCreateService = Optional.empty();
		Optional<WindowsWork> optionalStartService = Optional.empty();

		// Only the delete slot is filled, so this runs a single step that removes the service on
		// the target side.
		List<Optional<WindowsWork>> windowsWork = Arrays.asList(optionalDeleteService, optionalStopService,
				optionalCreateService, optionalStartService);
		this.executeWindowsWork(windowsWork);

		this.logger.info(this.lang.entxt("RECREATING_NEW_SERVICE_WINDOWS_FINISHED_SUC", this.uc.getSID()));
	}

	/**
	 * Deletes the target upgrade service
	 * 
	 * @throws AutoUpgException
	 */
	public void deleteUpgService() throws AutoUpgException {
		// Same action as the static deleteService, but it uses this engine's own helper.
		new DeleteService(this.dispHelper, ExecutionEnv.SelectDB.TARGET).action();
		
	}
	
	public static void deleteService(DispatcherHelper dispatcherHelper) throws AutoUpgException {
		new DeleteService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
	}

	/**
	 * @param dispatcherHelper
	 * @throws AutoUpgException
	 */
	public static void createServiceUpgradeMode(DispatcherHelper dispatcherHelper) throws AutoUpgException {
		new CreateService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();

	}

	/**
	 * @param dispatcherHelper
	 * @throws AutoUpgException
	 */
	public static void shutdownRACServices(DispatcherHelper dispatcherHelper) throws AutoUpgException {
		new ShutdownRACServices(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
	}

	/**
	 * @param dispatcherHelper
	 * @throws AutoUpgException
	 */
	public static void shutdownDisableStartRAC(DispatcherHelper dispatcherHelper) throws AutoUpgException {
		new ShutdownDisableStartRAC(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
	}

	public static void shutdownDisableSourceRAC(DispatcherHelper dispatcherHelper) throws AutoUpgException {
		// Calls only the disable step of this action class instead of its full action.
		new ShutdownDisableStartRAC(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).disableSourceRac();
	}

	public static void shutdownSourceRAC(DispatcherHelper dispatcherHelper) throws AutoUpgException {
		new ShutdownDisableStartRAC(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).stopSourceRac();
	}

	public static void shutdownTargetRAC(DispatcherHelper dispatcherHelper) throws AutoUpgException {
		// The same class is built for the target side, and only its target stop step runs.
		new ShutdownDisableStartRAC(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).stopTargetRac();
	}

	public static void startRACTarget(DispatcherHelper dispatcherHelper) throws AutoUpgException {
		new StartupRACTarget(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
	}

	public static void downgradeRACSource(DispatcherHelper dispatcherHelper) throws AutoUpgException {
		// Runs against the target selection, although the method is named for the source.
		new DowngradeRAC(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();

	}

	public static void removeRACSource(DispatcherHelper dispatcherHelper) throws AutoUpgException {
		new RemoveRACFromSource(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
	}

	public static void startService(DispatcherHelper dispatcherHelper) throws AutoUpgException {
		new StartService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
	}

	public static void startServiceSource(DispatcherHelper dispatcherHelper) throws AutoUpgException {
		new StartService(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();

	}

	/**
	 * @param dispatcherHelper
	 * @throws AutoUpgException
	 */
	public static void stopServiceSourceUpgMode(DispatcherHelper dispatcherHelper) throws AutoUpgException {
		new StopService(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
	}

	/**
	 * Writes the json status; a failure to write is only logged as a warning
	 * 
	 * @param msgeng message key used for the warning
	 * @param msgloc extra text for the warning message
	 */
	private void writeJson(String dbName, String stage, int status, String cause, String reason, String action,
			String info, boolean isExecutionError, String errorMessage, String msgeng, String msgloc) {

		try {
			// A failed status write is logged as a warning and not rethrown, so the caller's own
			// error still propagates.
			this.manageStatus.writeJsonStatus(dbName, stage, status, cause, reason, action, info, isExecutionError,
					errorMessage);
		} catch (UpgException ee) {
			// The English and the localized texts are built from the same key, with the exception
			// message and msgloc as arguments.
			String msgen = this.lang.entxt(msgeng, ee.getMessage(), msgloc);
			String msglo = this.lang.txt(msgeng, ee.getMessage(), msgloc);
			this.logger.warn(msgen, ee, msglo);
		}
	}

	private void updateProgress(int status, String message) throws AutoUpgException {
		// Without job progress nothing can be recorded, so the call fails with ERROR1800 instead.
		if (progress != null) {
			this.logger.info(message);
			progress.setCurrentStage(Stage.DRAIN.name());
			// The DRAIN stage entry is cast to StageDrainProgress, and update stores the status
			// and message there.
			StageDrainProgress drainProgress = (StageDrainProgress) progress.getStageProgress(Stage.DRAIN.name());
			drainProgress.update(status, message);
			return;
		}
		throw new AutoUpgException(Constants.ERROR1800);
	}

	public static String getOracleAutoUpgradeServiceName(DispatcherHelper dispHelper) {
		// Returns null rather than an empty value when the config names no target service.
		return dispHelper.getUc().getTargetService().orElse(null);
	}

}
