/*
 * Shows the wrapped step's message as the task message and runs the step. A failure in executeStep
 * propagates unchanged.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Runs a post-upgrade step as a conversion task.
 */
public class PostUpgradeWrap extends AbstractNonCDBToPDB {
    private final PostUpgradeStep step;

    public PostUpgradeWrap(NonCDBToPDBProperties nonCDBToPDBProperties, PostUpgradeStep step) {
        super(nonCDBToPDBProperties);
        this.step = step;
    }

    @Override
    public void action() throws AutoUpgException {
        updateMessage(step.getMessage());
        step.executeStep();
        // The English details are logged only after executeStep returns, so they report SUCCESS.
        upgLogger.info(step.getENDetails());
    }
}
