/*
 * Keeps system-updates stage progress and forwards each change to the owning job. update copies
 * the caller's percent without clamping, so out-of-range values pass straight into the job total.
 * The percent is set before the job total is recomputed, and the same timestamp is stored on the
 * stage and given to the job.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import javax.json.JsonObject;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StageSysUpdatesProgress extends StageProgress {

	public StageSysUpdatesProgress(UpgradeConfig config, JobProgress jobProgress) {
		super(config, jobProgress, Stage.SYSUPDATES.name());
	}

	public StageSysUpdatesProgress(JsonObject stage, JobProgress jobProgress) throws Exception {
		super(jobProgress.getUpgConfig(), stage, jobProgress, Stage.SYSUPDATES.name());
	}

	/**
	 * Update system updates progress.
	 * @param percent system update progress update.
	 * @param additionalInfo additional information e.g. errors, stack traces etc.
	 */
	public void update(int percent, String additionalInfo) {
		String lastUpdateTime = Utilities.getUtcDate();
		percentCompleted=percent;
		jobProgress.computeTotalPercentCompleted();
		this.additionalInfo=additionalInfo;
		this.lastUpdateTime=lastUpdateTime;
		jobProgress.update(lastUpdateTime);	
	}
}
