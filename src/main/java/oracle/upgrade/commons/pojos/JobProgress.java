package oracle.upgrade.commons.pojos;

import java.util.Map;

import oracle.upgrade.commons.errors.UpgException;

/**
 * The progress of one job as its stages and the check and fixup runners see it.
 */
public interface JobProgress {

    /** The entry of the job's database; throws when the config holds none. */
    UpgradeConfig getUpgConfig() throws Exception;

    void computeTotalPercentCompleted();

    void update(String lastUpdateTime);

    /** Rewrites progress.json with the progress of all jobs. */
    void writeJsonStatus() throws UpgException;

    StageProgress getStageProgress(String stage);

    void updatePDBChecksRun(String conName, String checkName, int status, String additionalInfo);

    void addCheckWithError(String conName, String checkWithExecutionError, String additionalInfo);

    void addCheckFailed(String conName, String checkFailed, String additionalInfo);

    /** @param listOfChecks the number of checks by container */
    void initChecks(Map<String, Integer> listOfChecks);

    /** @param fixupNoList the number of fixups by container */
    void initFixups(Map<String, Integer> fixupNoList);

    void updatePDBFixupsRun(String conName, String fixupName, int status, String additionalInfo);

    void addFixupWithError(String conName, String fixupWithExecutionError, String additionalInfo);
}
