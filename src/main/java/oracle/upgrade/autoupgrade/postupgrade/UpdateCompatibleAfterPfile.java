package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Raises compatible in the after-upgrade pfile to the default of the target release, through
 * RaiseCompatible; the final spfile is made from that pfile afterwards.
 */
public class UpdateCompatibleAfterPfile extends AbstractPostUpgradeStep {

    public UpdateCompatibleAfterPfile(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId, "UPDATE_COMPATIBLE");
    }

    @Override
    protected void run() throws AutoUpgException {
        RaiseCompatible raise = new RaiseCompatible(uc, logger);
        if (!raise.raiseCompatible()) {
            throw new AutoUpgException(Constants.ERROR1500 + "#" + raise.getErrorMsg());
        }
    }
}
