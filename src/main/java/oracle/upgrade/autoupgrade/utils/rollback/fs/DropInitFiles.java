package oracle.upgrade.autoupgrade.utils.rollback.fs;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherOSHelper;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Deletes the init&lt;SID&gt;.ora that the job copied into the target home's dbs folder to open the
 * database for the upgrade (DispatcherOSHelper.copyPfile); nothing is done when there is none.
 */
public class DropInitFiles implements RestoreStep {

    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public DropInitFiles(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void runStep() {
        DispatcherOSHelper.removePfileAfterDbUpgrade(uc.getTargetHome() + Constants.pfileForTZUpgPath, uc, logger);
    }
}
