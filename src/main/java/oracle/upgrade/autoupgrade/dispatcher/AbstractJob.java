package oracle.upgrade.autoupgrade.dispatcher;

import java.util.concurrent.ScheduledFuture;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;

/**
 * A job the scheduler runs once, which the console can stop.
 */
public abstract class AbstractJob extends BackBone implements Runnable {

    private volatile ScheduledFuture<?> future;

    public void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }

    ScheduledFuture<?> getFuture() {
        return future;
    }

    /** True while the job waits for its start or runs. */
    public boolean isActive() {
        return future != null && !future.isDone();
    }

    /**
     * Stops the job: a job that has not started does not start, a running one has its stage
     * killed and ends ABORTED.
     *
     * @throws AutoUpgException when the running stage cannot be killed
     */
    public abstract void abort() throws AutoUpgException;
}
