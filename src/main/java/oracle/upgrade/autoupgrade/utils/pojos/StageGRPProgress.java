/*
 * Records GRP-stage progress as a two-state percentage and forwards each change to the owning job.
 * Both constructors delegate to StageProgress under the GRP stage name, from configuration or from
 * saved JSON. update stores the percentage and text, has the job recompute its total, then passes
 * it the new timestamp.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import javax.json.JsonObject;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StageGRPProgress extends StageProgress {
	
	public static final int GRP_RUNNING = 0;
	public static final int GRP_COMPLETED = 1;

	public StageGRPProgress(UpgradeConfig config, JobProgress jobProgress) {
		super(config, jobProgress, Stage.GRP.name());
	}

	public StageGRPProgress(JsonObject stage, JobProgress jobProgress) throws Exception {
		super(jobProgress.getUpgConfig(), stage, jobProgress, Stage.GRP.name());
	}

	/**
	 * Update GRP progress.
	 * @param status GRP operation status update
	 * @param additionalInfo
	 */
	public void update(int status, String additionalInfo) {
		
		String lastUpdateTime = Utilities.getUtcDate();
		// GRP_RUNNING yields 1; every other status value, known or not, yields 100.
		if (status==GRP_RUNNING) {
			percentCompleted=1;
		} else {
			percentCompleted=100;
		}
		jobProgress.computeTotalPercentCompleted();
		this.additionalInfo=additionalInfo;
		this.lastUpdateTime=lastUpdateTime;
		jobProgress.update(lastUpdateTime);	
	}
}
