package oracle.upgrade.commons.pojos;

/**
 * A count-down latch that can be armed again with a new count.
 */
public final class WLatch {

    private long count;

    private WLatch(long count) {
        this.count = count;
    }

    public static WLatch newInstance() {
        return new WLatch(0);
    }

    public static WLatch newInstance(int count) {
        return new WLatch(count);
    }

    /** Sets a new count; a count of 0 releases the waiters. */
    public synchronized void reset(long count) {
        this.count = count;
        if (count <= 0) {
            notifyAll();
        }
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized void countDown() {
        if (count > 0 && --count == 0) {
            notifyAll();
        }
    }

    /** Waits until the count is 0. */
    public synchronized void await() throws InterruptedException {
        while (count > 0) {
            wait();
        }
    }
}
