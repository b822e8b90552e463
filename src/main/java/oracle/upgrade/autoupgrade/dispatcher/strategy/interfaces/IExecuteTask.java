package oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * The work of one deploy mode for a job: runs the mode's stages in order.
 */
public interface IExecuteTask {

    void exec() throws AutoUpgException;
}
