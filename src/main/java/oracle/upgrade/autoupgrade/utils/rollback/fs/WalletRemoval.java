package oracle.upgrade.autoupgrade.utils.rollback.fs;

import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Deletes the wallet files (ewallet.p12, cwallet.sso) that the job recorded as copied to the target, on each node.
 */
public class WalletRemoval extends UndoORANFSTAB {

    public WalletRemoval(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId, RollBackList.WALLET_EWALLET, RollBackList.WALLET_CWALLET);
    }
}
