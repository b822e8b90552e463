package oracle.upgrade.autoupgrade.sysupdates;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * SYSUPDATES of UPGRADE: as in DEPLOY, but there the mode helper made the target service before
 * opening the database for the upgrade, whatever the work option.
 */
public class UpgradeSystemUpdates extends DeploySystemUpdates {

    public UpgradeSystemUpdates(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId);
    }

    @Override
    protected boolean hasTargetService() {
        return true;
    }
}
