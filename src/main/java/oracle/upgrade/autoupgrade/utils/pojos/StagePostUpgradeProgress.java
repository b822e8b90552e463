/*
 * Keeps post-upgrade stage progress and forwards each change to the owning job. update copies the
 * caller's percent as is, with no clamping, so a value such as 120 reaches the job total
 * unchanged. The percent is stored before the job total is recomputed, and the job receives the
 * same timestamp stored on the stage.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import javax.json.JsonObject;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StagePostUpgradeProgress extends StageProgress {

	public StagePostUpgradeProgress(UpgradeConfig config, JobProgress jobProgress) {
		super(config, jobProgress, Stage.POSTUPGRADE.name());
	}

	public StagePostUpgradeProgress(JsonObject stage, JobProgress jobProgress) throws Exception {
		super(jobProgress.getUpgConfig(), stage, jobProgress, Stage.POSTUPGRADE.name());
	}

	/**
	 * Update post-upgrade progress.
	 * @param percent post-upgrade operation progress update.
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
