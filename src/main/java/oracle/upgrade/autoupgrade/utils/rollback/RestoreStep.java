package oracle.upgrade.autoupgrade.utils.rollback;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * One action of the restore of a job.
 */
public interface RestoreStep {

    void runStep() throws AutoUpgException;
}
