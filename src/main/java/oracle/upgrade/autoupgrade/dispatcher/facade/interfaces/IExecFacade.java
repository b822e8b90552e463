package oracle.upgrade.autoupgrade.dispatcher.facade.interfaces;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * One stage of a job, as the dispatcher runs it.
 */
public interface IExecFacade {

    void executeStage() throws AutoUpgException;
}
