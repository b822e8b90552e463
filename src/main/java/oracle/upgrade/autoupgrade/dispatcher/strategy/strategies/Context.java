package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Holds the strategy of a job's deploy mode and runs it.
 */
public class Context {

    private volatile IExecuteTask task;

    public void setContext(IExecuteTask task) {
        this.task = task;
    }

    /** The strategy set, or null before one is set. */
    public IExecuteTask getContext() {
        return task;
    }

    public void executeCommand() throws AutoUpgException {
        task.exec();
    }
}
