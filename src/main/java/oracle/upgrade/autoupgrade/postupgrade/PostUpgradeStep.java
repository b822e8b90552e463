package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * One action of the POSTUPGRADE stage. PostActions runs every step of its list, shows getMessage
 * while the step runs and reports the status blocks of all steps afterwards.
 */
public interface PostUpgradeStep {

    void executeStep() throws AutoUpgException;

    /** The job message shown while the step runs. */
    String getMessage();

    /** The step's status block, localized. */
    String getDetails();

    /** The step's status block in English, for the log. */
    String getENDetails();
}
