package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.AnalyzeDBS;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.Context;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployDBS;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployFixUps;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployPostFixUps;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployUpgrade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This is class is going to be in charge of the Context Design Pattern
 * implementation. Default constructor needs: {@link UpgradeConfig}, the job id,
 * {@link UpgLogger}, {@link AutoUpgChecks} and {@link AutoUpgrade}
 * 
 *
 */
public class DispatcherExecuteContext extends BackBone {

	private final Language lang = Language.getInstance();
	private final Settings settings = Settings.getInstance();
	private final UpgradeConfig upgCfg;
	private final AutoUpgChecks auto;
	private final AutoUpgrade autoUpgrade;
	private final UpgLogger logger;
	/**
	 * Holds the strategy chosen by executeDispatcher. killCtx reads it, so it must not be replaced
	 * while a job runs.
	 */
	private final Context ctx = new Context();

	/**
	 * Default constructor
	 * 
	 * @param upgCfg      {@link UpgradeConfig}
	 * @param jobId       job id
	 * @param logger      {@link UpgLogger}
	 * @param auto        {@link AutoUpgChecks}
	 * @param autoUpgrade {@link AutoUpgrade}
	 */
	public DispatcherExecuteContext(UpgradeConfig upgCfg, int jobId, UpgLogger logger, AutoUpgChecks auto,
			AutoUpgrade autoUpgrade) {
		// The job id is stored through BackBone, and each strategy later gets it back through
		// getJob().getJobId().
		setJobId(jobId);
		this.logger = logger;
		this.upgCfg = upgCfg;
		this.auto = auto;
		this.autoUpgrade = autoUpgrade;
	}

	/**
	 * This method will execute the dispatcher based on the configurations and deploy mode
	 *
	 * @throws AutoUpgException if the deploy mode is unknown or the execution fails
	 */
	public void executeDispatcher() throws AutoUpgException {
		// 1.- Define the different Dispatchers
		if (settings.getDepMode().equals(DeployMode.ANALYZE)) {
			logger.info(lang.entxt("EXECUTING_ANALYSIS", upgCfg.getSID()));
			// Analysis is the only strategy built without the AutoUpgrade instance.
			this.ctx.setContext(new AnalyzeDBS(upgCfg, getJob().getJobId(), logger, auto));
			callExecuteContext("EXECUTING_ANALYSIS", this.ctx);
		} else if (settings.getDepMode().equals(DeployMode.FIXUPS)) {
			this.ctx.setContext(new DeployFixUps(upgCfg, getJob().getJobId(), logger, auto, autoUpgrade));
			callExecuteContext("EXECUTING_FIXUPS_OF", this.ctx);
		} else if (settings.getDepMode().equals(DeployMode.UPGRADE)) {
			this.ctx.setContext(new DeployUpgrade(upgCfg, getJob().getJobId(), logger, auto, autoUpgrade));
			callExecuteContext("EXECUTING_UPGRADE_OF", this.ctx);
		} else if (settings.getDepMode().equals(DeployMode.POSTFIXUPS)) {
			this.ctx.setContext(new DeployPostFixUps(upgCfg, getJob().getJobId(), logger, auto, autoUpgrade));
			callExecuteContext("EXECUTING_POSTFIXUPS_OF", this.ctx);
		} else if (settings.getDepMode().equals(DeployMode.DEPLOY)) {
			this.ctx.setContext(new DeployDBS(upgCfg, getJob().getJobId(), logger, auto, autoUpgrade));
			callExecuteContext("EXECUTING_DEPLOY", this.ctx);
		} else {
			// Any other deploy mode sets no strategy, so a later killCtx finds nothing of a known
			// type.
			logger.error(lang.entxt("DISPATCHER_FAILED"));
			throw new AutoUpgException(lang.txt("ERROR"));
		}

	}

	/**
	 * Executes message and sets error if it fails and throws the message
	 * 
	 * @throws AutoUpgException
	 */
	private void callExecuteContext(String message, Context ctx) throws AutoUpgException {
		String sid = this.upgCfg.getSID();

		logger.info(lang.entxt(message, sid));
		try {
			// Errors are logged with the SID's context and rethrown unchanged, so callers still
			// see the strategy's own exception.
			ctx.executeCommand();
		} catch (AutoUpgException e) {
			logger.error(lang.entxt("DISPATCHER_FAILED_CAUSE", e.getMessage()), e);
			throw e;
		}
	}

	/**
	 * Kill the actual context
	 * 
	 * @throws AutoUpgException
	 */
	public void killCtx() throws AutoUpgException {
		try {

			// killJob is called on each concrete class, so a new strategy type must be added to
			// this chain. Otherwise it reaches the IllegalStateException below.
			if (this.ctx.getContext() instanceof DeployDBS) {
				((DeployDBS) this.ctx.getContext()).killJob();
			} else if (this.ctx.getContext() instanceof DeployUpgrade) {
				((DeployUpgrade) this.ctx.getContext()).killJob();
			} else if (this.ctx.getContext() instanceof DeployFixUps) {
				((DeployFixUps) this.ctx.getContext()).killJob();
			} else if (this.ctx.getContext() instanceof AnalyzeDBS) {
				((AnalyzeDBS) this.ctx.getContext()).killJob();
			} else if (this.ctx.getContext() instanceof DeployPostFixUps) {
				((DeployPostFixUps) this.ctx.getContext()).killJob();
			} else if (this.ctx.getContext() != null) {
				// A null strategy means nothing was started, and the call does nothing.
				throw new IllegalStateException();
			}

		} catch (Exception e) {
			// Every failure comes out as ERROR1602 with only the message after '#'. The bare
			// IllegalStateException above has a null message and gives "ERROR1602#null".
			throw new AutoUpgException(Constants.ERROR1602 + "#" + e.getMessage());
		}
	}

}
