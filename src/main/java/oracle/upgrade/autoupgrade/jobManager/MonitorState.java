/*
 * Holds per-database monitoring flags that persist between monitor passes. update() is fed the
 * latest job snapshot, logs it when its hash differs from the previous one, and resets the hanging
 * flag. setHanging, setErrorReported and setRestoreInitiated let callers mark conditions, which a
 * later update may clear again.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.Objects;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class MonitorState {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private boolean isHanging = false;
    private boolean errorReported = false;
    private boolean isRestoring = false;
    private boolean restoreInitiated = false;
    /**
     * Hash of the last job passed to update, starting at 0; it is used only to decide whether
     * logUpdate writes a line.
     */
    private int hashCode = 0;

    public MonitorState(UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = Objects.requireNonNull(upgcfg);
        this.logger = logger;
    }

    void update(Job job) {
        logUpdate(job);
        // The error flag stays set while the job remains in ERROR, so an error is flagged once for
        // as long as it lasts.
        if (job.getStatus() != Status.ERROR) {
            errorReported = false;
        }
        isHanging = false;
        isRestoring = job.getStage() == Stage.GRPRESTORE
                && job.getOperation() != Operation.STOPPED;
        // Once the job actually shows an active GRPRESTORE, the pending-initiation flag is dropped
        // and isRestoring() relies on the stage alone.
        if (isRestoring) {
            restoreInitiated = false;
        }
        hashCode = job.hashCode();
    }

    private void logUpdate(Job job) {
        if (job.hashCode() != hashCode) {
            logger.info(lang.entxt("JM_JOB_UPDATE", job.toString()));
        }
    }

    UpgradeConfig getUpgradeConfig() {
        return upgcfg;
    }

    public boolean isHanging() {
        return isHanging;
    }

    boolean isErrorReported() {
        return errorReported;
    }

    boolean isRestoring() {
        // True from setRestoreInitiated(true) until the job itself reports an active restore, so
        // there is no gap between requesting a restore and observing it.
        return isRestoring || restoreInitiated;
    }

    public void setHanging() {
        this.isHanging = true;
    }

    void setErrorReported() {
        this.errorReported = true;
    }

    void setRestoreInitiated(boolean restoreInitiated) {
        this.restoreInitiated = restoreInitiated;
    }
}
