package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Drops the guaranteed restore point that the job made before the upgrade, from the target home,
 * so that compatible can be raised; a job without one has nothing to drop.
 */
public class DropGRP extends AbstractPostUpgradeStep {

    public DropGRP(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId, "DROP_GRP");
    }

    @Override
    protected void run() throws AutoUpgException {
        if (getJob().getGrpName(uc) == null) {
            logger.info(lang.entxt("DROP_GRP_NONE", uc.getSID()), lang.txt("DROP_GRP_NONE", uc.getSID()));
            return;
        }
        new Grp(uc, logger, getJob().getJobId(), false).dropGRP(uc.isCdb() ? UpgradeConfig.ROOT : uc.getSID());
    }
}
