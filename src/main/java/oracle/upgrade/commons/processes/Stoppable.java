package oracle.upgrade.commons.processes;

/**
 * Work that can be asked to stop; the request may return before the work has ended.
 */
public interface Stoppable {

    void stopNow();
}
