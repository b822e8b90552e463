package oracle.upgrade.autoupgrade.jobManager.aloop;

/**
 * A task the job monitor runs periodically: first after initialDelay() seconds, then every
 * timer() seconds.
 */
public abstract class TimerEvent implements Runnable {

    /** The period in seconds. */
    public abstract int timer();

    /** The delay of the first run in seconds. */
    public abstract int initialDelay();
}
