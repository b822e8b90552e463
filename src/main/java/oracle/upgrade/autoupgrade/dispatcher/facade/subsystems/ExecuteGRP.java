/*
 * Runs the GRP stage. It calls Grp.createGRP on the container root for a CDB, or on the database
 * SID otherwise, and marks Stage.GRP as RUNNING before the call and FINISHED after it. killSwitch
 * forwards to the same Grp instance.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteGRP extends BackBone implements IExecFacade {
	private final UpgradeConfig uc;
	private final UpgLogger logger;
	private final Grp grp;
	
	public ExecuteGRP(UpgradeConfig uc, UpgLogger logger, int jobId) {
		this.setJobId(jobId);
		this.uc=uc;
		this.logger=logger;
		// getJob is called after setJobId above, so the Grp is built with this job's id.
		this.grp=new Grp(uc, logger, getJob().getJobId(), true);
	}

	@Override
	public void executeStage() throws AutoUpgException {
		
		// For a CDB the connection target is UpgradeConfig.ROOT; for a non-CDB it is the SID from
		// the config.
		String conn= uc.isCdb()?UpgradeConfig.ROOT:uc.getSID();
		
		updateAllFields(Stage.GRP, Operation.EXECUTING, Status.RUNNING, "");
		grp.createGRP(conn);
		updateAllFields(Stage.GRP, Operation.EXECUTING, Status.FINISHED, "");
	
	}
	
	public void killSwitch() {
		grp.killSwitch();
	}
}
