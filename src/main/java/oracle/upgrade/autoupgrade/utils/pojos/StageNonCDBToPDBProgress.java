/*
 * Holds progress for a stage whose name the caller supplies, so one class serves whichever Stage
 * value is passed. The configuration constructor stamps the current UTC time at once; the JSON
 * constructor leaves timing to StageProgress. update stores the given percentage unchanged, with
 * no range check, then has the job recompute its total and take the new time.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import javax.json.JsonObject;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StageNonCDBToPDBProgress extends StageProgress{
    public StageNonCDBToPDBProgress(UpgradeConfig config, JobProgress jobProgress, Stage stage) {
        super(config, jobProgress, stage.name());
        this.lastUpdateTime = Utilities.getUtcDate();
    }

    public StageNonCDBToPDBProgress(JsonObject json, JobProgress jobProgress, Stage stage) throws Exception {
        super(jobProgress.getUpgConfig(),json, jobProgress, stage.name());
    }

    public void update(int percentage, String additionalInfo) {
        String lastUpdateTime = Utilities.getUtcDate();
        this.percentCompleted=percentage;
        jobProgress.computeTotalPercentCompleted();
        this.additionalInfo=additionalInfo;
        this.lastUpdateTime=lastUpdateTime;
        jobProgress.update(lastUpdateTime);
    }
}
