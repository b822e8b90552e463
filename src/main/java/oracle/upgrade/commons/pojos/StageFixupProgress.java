package oracle.upgrade.commons.pojos;

import javax.json.JsonObject;

/**
 * Fixup progress of a stage; it counts fixups per container the way the checks are counted, and
 * a fixup that failed to run is kept as a check with an execution error.
 */
public class StageFixupProgress extends StagePrecheckProgress {

    public StageFixupProgress(UpgradeConfig config, JobProgress jobProgress, String stage) {
        super(config, jobProgress, stage);
    }

    public StageFixupProgress(JsonObject jsonObject, JobProgress jobProgress) throws Exception {
        super(jsonObject, jobProgress);
    }

    public void addFixupWithError(String conName, String fixupWithExecutionError, String additionalInfo) {
        addCheckWithError(conName, fixupWithExecutionError, additionalInfo);
    }
}
