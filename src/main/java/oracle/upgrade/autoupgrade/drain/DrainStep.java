package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * One unit of the DRAIN stage's work.
 */
public interface DrainStep {

    void executeStep() throws AutoUpgException;

    /** The job message shown while the step runs. */
    String getMessage();
}
